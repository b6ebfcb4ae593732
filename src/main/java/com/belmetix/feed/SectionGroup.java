package com.belmetix.feed;

import java.util.List;

/**
 * first and last are boxed and stay null until assigned.
 */
class SectionGroup {
    List<Message2> sections;
    Integer first;
    Integer last;
}
