/*
 * Builds a topic record from a JSONObject. Scalar fields are read with AppUtils helpers, and the
 * four factors are stored as hundredths. Three nested lists are filled: suggestions (each with its
 * own links), property tags and links. Each list is parsed in its own try block, so a malformed
 * array stops only that list and keeps the items added before the failure. With a null object, or
 * through the no-argument constructor, the fields keep their defaults and the lists stay null.
 */
package com.belmetix.feed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

class Topic {

    int id;
    String title;
    String desc;

    int mcValue;
    int kaValue;
    int kidsValue;

    double kickassKidsFactor;
    double aFactor;
    double k2Factor;
    double k3Factor;

    ArrayList<Suggestion> suggestions;
    ArrayList<PropTag> propTags;
    ArrayList<Link> links;

    Topic(){
    }
    Topic(JSONObject obj) {
        if (obj != null) {
            this.id = AppUtils.getJsonInt(obj, "id");
            this.title = AppUtils.getJsonString(obj, "title");
            this.desc = AppUtils.getJsonString(obj, "desc");

            this.mcValue = AppUtils.getJsonInt(obj, "mcVal");
            this.kaValue = AppUtils.getJsonInt(obj, "kaVal");
            this.kidsValue = AppUtils.getJsonInt(obj, "kidsVal");

            // The source stores these factors as whole hundredths; dividing by 100.0 gives a
            // double, so for example 150 becomes 1.5 rather than being truncated to 1.
            this.kickassKidsFactor = AppUtils.getJsonInt(obj, "kickassKidsFactor") / 100.0;
            this.aFactor = AppUtils.getJsonInt(obj, "aFactor") / 100.0;
            this.k2Factor = AppUtils.getJsonInt(obj, "k2Factor") / 100.0;
            this.k3Factor = AppUtils.getJsonInt(obj, "k3Factor") / 100.0;

            suggestions = new ArrayList<>();
            propTags = new ArrayList<>();
            links = new ArrayList<>();

            // A bad element ends this loop, but suggestions already parsed stay in the list and
            // the later lists are still attempted.
            try {
                if(obj.has("suggs")) {
                    JSONArray arr = obj.getJSONArray("suggs");
                    for(int i = 0; i < arr.length(); i++) {
                        suggestions.add(new Suggestion(arr.getJSONObject(i)));
                    }
                }
            } catch(Exception e) {
                Timber.e("Invalid JSON found when accessing Mc2KaTopic suggestions for Topic ID = %d", id);
            }

            try {
                if(obj.has("proptags")) {
                    JSONArray arr = obj.getJSONArray("proptags");
                    for(int i = 0; i < arr.length(); i++) {
                        propTags.add(new PropTag(arr.getJSONObject(i)));
                    }
                }
            } catch(Exception e) {
                Timber.e("Invalid JSON found when accessing Mc2KaTopic suggestions for Topic ID = %d", id);
            }

            try {
                if(obj.has("links")) {
                    JSONArray arr = obj.getJSONArray("links");
                    for(int i = 0; i < arr.length(); i++) {
                        links.add(new Link(arr.getJSONObject(i)));
                    }
                }
            } catch(Exception e) {
                Timber.e("Invalid JSON found when accessing Mc2KaTopic suggestions for Topic ID = %d", id);
            }
        }
    }

    /**
     * Link, PropTag and Suggestion are inner classes, so each instance is tied to an enclosing
     * Topic, including a Link made inside a Suggestion.
     */
    class Link {
        String url;
        String text;
        Link(JSONObject obj) {
            url = AppUtils.getJsonString(obj, "url");
            text = AppUtils.getJsonString(obj, "text");
        }
    }
    class PropTag {
        int tagId;
        String tag;
        PropTag(JSONObject obj) {
            // The tag's id comes from the "id" key of the tag object.
            tagId = AppUtils.getJsonInt(obj, "id");
            tag = AppUtils.getJsonString(obj, "tag");
        }

    }

    class Suggestion {

        String desc;
        int easyScore;
        int saveScore;

        ArrayList<Link> links;

        /**
         * Reads the description and the "easy" and "save" scores. It then parses its own links
         * list the same way as Topic does, logging the description when that list is malformed.
         */
        Suggestion(JSONObject obj) {
            desc = AppUtils.getJsonString(obj, "desc");
            easyScore = AppUtils.getJsonInt(obj, "easy");
            saveScore = AppUtils.getJsonInt(obj, "save");

            links = new ArrayList<>();
            try {
                if(obj.has("links")) {
                    JSONArray arr = obj.getJSONArray("links");
                    for(int i = 0; i < arr.length(); i++) {
                        links.add(new Link(arr.getJSONObject(i)));
                    }
                }
            } catch(Exception e) {
                Timber.e("Invalid JSON found when accessing Links for suggestion with description = %s", desc);
            }
        }
    }

}
