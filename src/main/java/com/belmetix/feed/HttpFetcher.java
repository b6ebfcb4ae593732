package com.belmetix.feed;

import hc.b0_2;
import hc.d0_2;
import hc.z_2;

import java.io.IOException;

import xc.a_2;

class HttpFetcher {

    private static z_2 client = new z_2();

    /**
     * Returns the body, or "" after logging any exception, so an empty body and a failure look the
     * same to callers.
     */
    static String fetchUrl(String url) {

        b0_2 request = new b0_2.a_2()
                .m(url)
                .a();

        // try-with-resources closes the response even when the line below throws.
        try (d0_2 response = client.w(request).j()) {
            if (!response.p0()) throw new IOException("Unexpected code " + response);
            return response.c().K();
        } catch (Exception e) {
            a_2.j("okhttp.getString error %s", e.toString());
        }
        return "";
    }
}
