package com.belmetix.feed;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * The Savings Accelerator's and FI calculator's figures. Topic 1 is the info page, 2 the household
 * input (its mcVal is one adult's income and its factors scale a household), 3 the chart, and the
 * others spending categories with middle-class (mcVal) and kickass (kaVal) yearly amounts for one
 * adult, plus kidsVal for each child. Stored amounts are yearly; shown ones are monthly when the
 * monthly flag is set.
 */
class IncomeCalculator {
    private static final String DEFAULT_TOPICS = "mc2ka_topics.json";
    private static final int SETTINGS_TOPIC = 2;
    private static final int FIRST_CATEGORY = 4;
    static final int INCOME = 9157;
    static final int ADULTS = 824;
    static final int KIDS = 199;

    /** The topics that remote config mc2ka_topics holds, or for "_default" those that ship with the app. */
    static ArrayList<Topic> loadTopics() {
        String json = FirebaseRemoteConfig.getInstance().getString("mc2ka_topics");
        ArrayList<Topic> topics = new ArrayList<>();
        try {
            if (json.isEmpty() || json.equals("_default")) {
                try (InputStream in = MMMApplication.getAppContext().getAssets().open(DEFAULT_TOPICS)) {
                    json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            JSONArray list = new JSONArray(json);
            for (int i = 0; i < list.length(); i++) {
                topics.add(new Topic(list.getJSONObject(i)));
            }
        } catch (IOException | JSONException e) {
            Timber.e("Savings topics unreadable: %s", e.toString());
        }
        return topics;
    }

    static Topic findSettingsTopic(ArrayList<Topic> topics) {
        for (Topic topic : topics) {
            if (topic.id == SETTINGS_TOPIC) return topic;
        }
        return new Topic();
    }

    /** The property id that the topic keeps under key ("myVal", "targetVal"); 0 when it has none. */
    static int getPropId(Topic topic, String key) {
        if (topic.propTags != null) {
            for (Topic.PropTag tag : topic.propTags) {
                if (tag.tag.equals(key)) return tag.tagId;
            }
        }
        return 0;
    }

    static boolean isMonthly(Context context) {
        return CalcPrefs.isFlagEnabled(context);
    }

    static int getAdultCount(Context context) {
        return CalcPrefs.getIntProp(context, ADULTS, 1);
    }

    static int getKidsCount(Context context) {
        return CalcPrefs.getIntProp(context, KIDS, 0);
    }

    private static int shown(double yearly, boolean monthly) {
        return (int) Math.round(monthly ? yearly / 12 : yearly);
    }

    /** The stored income, or the household's default, as shown. */
    static int getIncome(Context context, ArrayList<Topic> topics) {
        Integer stored = CalcPrefs.findIntProp(context, INCOME);
        return stored == null ? getDefaultIncome(context, topics) : shown(stored, isMonthly(context));
    }

    static int getDefaultIncome(Context context, ArrayList<Topic> topics) {
        return getDefaultIncomeAtRate(topics, getAdultCount(context), isMonthly(context));
    }

    /** One adult's income, raised by aFactor for each further adult. */
    static int getDefaultIncomeAtRate(ArrayList<Topic> topics, int adults, boolean monthly) {
        Topic settings = findSettingsTopic(topics);
        return shown(settings.mcValue * (1 + (Math.max(adults, 1) - 1) * settings.aFactor), monthly);
    }

    /**
     * A category's amount for the household, as shown: one adult's value raised by aFactor for
     * each further adult, plus kidsVal for the first child, k2Factor of it for the second and
     * k3Factor for each further one (times kickassKidsFactor for the kickass amount).
     */
    static int getTopicAmount(Context context, Topic topic, Topic settings, boolean kickass) {
        int adults = Math.max(getAdultCount(context), 1);
        int kids = getKidsCount(context);
        double kidsWeight = 0;
        for (int kid = 1; kid <= kids; kid++) {
            kidsWeight += kid == 1 ? 1 : kid == 2 ? settings.k2Factor : settings.k3Factor;
        }
        double base = kickass ? topic.kaValue : topic.mcValue;
        double perKid = topic.kidsValue * (kickass ? settings.kickassKidsFactor : 1);
        return shown(base * (1 + (adults - 1) * settings.aFactor) + perKid * kidsWeight, isMonthly(context));
    }

    /** The middle-class amounts of every spending category (category "") or of the one so titled, as shown. */
    static int getCategoryTotal(Context context, ArrayList<Topic> topics, String category) {
        Topic settings = findSettingsTopic(topics);
        int total = 0;
        for (Topic topic : topics) {
            if (topic.id >= FIRST_CATEGORY && (category.isEmpty() || category.equals(topic.title))) {
                total += getTopicAmount(context, topic, settings, false);
            }
        }
        return total;
    }
}
