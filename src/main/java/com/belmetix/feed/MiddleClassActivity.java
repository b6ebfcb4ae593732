/*
 * Runs a paged budgeting screen built from the topic list that IncomeCalculator.loadTopics()
 * returns. Each page is a SectionFragment that inflates one shared layout and hides parts of it
 * according to the topic's id: 1 for an info page, 2 for household and income input, 3 for a
 * spending pie chart with a retirement estimate, and any higher id for a spending category with
 * current and goal fields. Values are read and written through CalcPrefs under integer property
 * ids kept in view tags. A page reloads its controls from storage whenever it becomes visible.
 * Code that sets a field's text or a control's state wraps that change in an ignoreTriggers tag.
 */
package com.belmetix.feed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Hosts the pager. The topic list is static, so the static nested fragments can read it. onCreate
 * must fill it before any fragment is created.
 */
public class MiddleClassActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private SectionsPagerAdapter pagerAdapter;
    /**
     * Shared by the adapter and every SectionFragment. It is assigned in onCreate, and fragments
     * index it by their section argument.
     */
    private static ArrayList<Topic> sections;
    /**
     * Topic ids that choose a page's layout. Any id greater than TYPE_CHART is treated as a
     * spending category, both in onCreateView's else branch and in the pie chart loop.
     */
    static int TYPE_INFO = 1;
    static int TYPE_INPUT = 2;
    static int TYPE_CHART = 3;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_middle_class);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this, "", "");
        // Topics must load before the adapter is built, because getCount reads sections.size() as
        // soon as the adapter is attached.
        sections = IncomeCalculator.loadTopics();
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.middle_class_container);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // The true argument makes the tabs rebuild themselves whenever the adapter's contents
        // change.
        tabLayout.setupWithViewPager(viewPager,true);
        // Records this screen as the most recently opened activity in preferences.
        AppUtils.setPreferenceString("most_recent_activity", "MiddleClassActivity");
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Supplies one SectionFragment per topic. The page position is also the topic's index in
     * sections.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // newInstance subtracts one from its argument, so the stored section_number equals the
            // position. For example, position 0 is passed as 1 and stored as 0.
            return SectionFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            return sections.size();
        }
    }

    /**
     * One page of the pager. It fills its controls from stored values and, on the chart page,
     * listens for slice selection to update the pie's center text.
     */
    public static class SectionFragment extends Fragment
            implements OnChartValueSelectedListener {
        /**
         * Checked by the spinner and switch listeners, which skip saving while it is true.
         * setUserVisibleHint sets it back to false.
         */
        private Boolean ignoreListeners = false;
        /**
         * Set only on input pages, in onCreateView. refreshIncomeField and updateControlValues
         * case 2 dereference it, so they need an input page.
         */
        private EditText incomeEditText;
        private Topic topic;
        private Topic summaryTopic;
        private PieChart pieChart;
        /**
         * Both totals are recomputed by updatePieChartData. The center text and the retirement
         * estimate read them afterwards.
         */
        private int totalSpend;
        private int totalIncome;

        /**
         * Wraps the whole text in a leading-margin span, where lineMargin indents the first line
         * of each paragraph and indent indents the lines after it. With (0, 35), the first line
         * sits flush and wrapped lines start 35 pixels in.
         */
        static SpannableString indentText (Spanned spn, int lineMargin, int indent) {
            SpannableString ss = new SpannableString(spn);
            LeadingMarginSpan.Standard leadingMarginSpan = new LeadingMarginSpan.Standard(lineMargin, indent);
            ss.setSpan(leadingMarginSpan, 0, ss.length(), 0);
            return ss;
        }

        public SectionFragment() { }

        public static SectionFragment newInstance(int sectionNumber) {
            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            // Stores the zero-based index, which undoes the plus one that getItem adds.
            args.putInt("section_number", sectionNumber - 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onNothingSelected() {
            // With no slice selected, the center shows total spending as a percentage of income.
            // For example, a spend of 3000 against an income of 4000 gives 75.0.
            float acc = (totalSpend * 100f) / totalIncome;
            Timber.w("Nothing Selected: totalSpend %d totalIncome %d percentSpend %f", totalSpend, totalIncome, acc);
            setPieCenterText("Total Spend", acc);
        }

        @Override
        public void onValueSelected(Entry e, Highlight h) {
            // The chart data is built only from PieEntry objects in updatePieChartData, so this
            // cast matches what the chart holds.
            PieEntry pe = (PieEntry) e;
            setPieCenterText(pe.getLabel(), pe.getValue());
        }

        /**
         * Asks for confirmation first. Only OK calls resetValues, and cancel just closes the
         * dialog.
         */
        public void showResetDialog(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("Reset All")
                    .setMessage("Are you sure you want to reset Savings Accelerator values?").setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {resetValues(); }}).create().show();
        }

        /**
         * Deletes every stored property of every topic, then pushes the cleared values into the
         * input page's controls if that page is attached.
         */
        void resetValues() {
            Context ctx = getContext();
            if( ctx instanceof MiddleClassActivity) {
                MiddleClassActivity activity = (MiddleClassActivity) ctx;
                // Ids are gathered into a scratch array and then copied into an array of exactly
                // valuesFound entries before deletion.
                int[] valuesToReset = new int[100];
                int valuesFound = 0;

                for (Topic topic : MiddleClassActivity.sections) {
                    for (Topic.PropTag prop : topic.propTags) {
                        // Only properties that currently have a stored value are queued for
                        // deletion.
                        if (CalcPrefs.findIntProp(getContext(), prop.tagId) != null) {
                            valuesToReset[valuesFound++] = prop.tagId;
                        }
                    }
                }

                Timber.d("Found %d property values to reset", valuesFound);

                if (valuesFound > 0) {
                    int[] result = new int[valuesFound];
                    System.arraycopy(valuesToReset, 0, result, 0, valuesFound);
                    CalcPrefs.deleteProps(ctx, result);
                    List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                    for (Fragment fragment : fragments) {
                        if (fragment instanceof SectionFragment) {
                            SectionFragment sectionFragment = (SectionFragment) fragment;
                            // Only the input page has the switch and spinners. Other pages pick up
                            // the cleared values through updateControlValues the next time they
                            // become visible.
                            if (sectionFragment.topic.id == TYPE_INPUT) {
                                refreshIncomeField();
                                Switch mSwitch = sectionFragment.getView().findViewById(R.id.switchMonthly);
                                boolean useMonthly = IncomeCalculator.isMonthly(getContext());
                                // The ignoreTriggers tag is set around the programmatic change and
                                // cleared afterwards.
                                mSwitch.setTag(R.id.ignoreTriggers, true);
                                mSwitch.setChecked(useMonthly);
                                mSwitch.setTag(R.id.ignoreTriggers, false);

                                Spinner kidSp = sectionFragment.getView().findViewById(R.id.kidsInputSpinner);
                                kidSp.setTag(R.id.ignoreTriggers, true);
                                // The kids list starts at 0, so the count is used directly as the
                                // index. Passing false selects without animation.
                                kidSp.setSelection(IncomeCalculator.getKidsCount(getContext()), false);
                                kidSp.setTag(R.id.ignoreTriggers, false);

                                Spinner adultSp = sectionFragment.getView().findViewById(R.id.adultsInputSpinner);
                                adultSp.setTag(R.id.ignoreTriggers, true);
                                // The adults list starts at 1, so the count minus one is the
                                // index. For example, 2 adults selects position 1.
                                adultSp.setSelection(IncomeCalculator.getAdultCount(getContext())- 1, false);
                                adultSp.setTag(R.id.ignoreTriggers, false);
                            }
                        }
                    }
                }
            }
            // The toast appears even when nothing was found, or when the context is not this
            // activity.
            Toast.makeText(getContext(), "All values have been reset", Toast.LENGTH_SHORT).show();
        }

        /**
         * Builds the handler for clickable links in a page's text. A click is matched to a
         * recommendation label, and the URL is opened together with that label.
         */
        LinkMovementHelper createLinkMovementMethod() {
            return new LinkMovementHelper(new LinkMovementHelper.Listener() {
                @Override
                public void onLinkClicked(String text, String url, LinkMovementHelper.LinkType type) {
                    Timber.d("You clicked a link!! %s with linkType of %s and url of %s", text, type.name(), url);
                    String recommendation = "";
                    // First pass: a topic-level link with the same URL whose text contains an
                    // asterisk gives the clicked text, minus its asterisks, as the label. The loop
                    // does not stop, so the last match wins.
                    for(Topic.Link link : topic.links){
                        if(link.url.equals(url) && link.text.contains("*")){
                            recommendation = text.replace("*", "");
                        }
                    }
                    // Second pass, used only if the first found nothing. The first suggestion link
                    // with a matching URL gives the label "title : text".
                    if(recommendation.equals("")){
                        for(Topic.Suggestion item : topic.suggestions){
                            for(Topic.Link link : item.links){
                                if(link.url.equals(url)){
                                    recommendation += topic.title +" : "+ text.replace("*", "");
                                    Timber.d("Affiliate clicked: %s" , recommendation);
                                    break;
                                }
                            }
                            // Leaves the suggestion loop once the inner loop has found a match.
                            if(!recommendation.equals("")) { break; }
                        }
                    }

                    // The label is still empty when neither pass matched.
                    AppUtils.openUrlWithRecommendation(getContext(), url, recommendation);
                }

                @Override
                public void onLinkLongClicked(String text) {
                    Timber.d("You long clicked a link!! %s", text);
                }
            }, getContext());
        }

        /**
         * The property id comes from the switch's tag, which onCreateView sets to 4245. The value
         * is saved only if it differs from the stored mode, and the income field is then
         * redisplayed in the new unit.
         */
        void onMonthlyToggled(Switch mSwitch) {
            int propId = (int) mSwitch.getTag();
            int newVal = mSwitch.isChecked() ? 1 : 0;
            boolean wasMonthly = IncomeCalculator.isMonthly(getContext());
            if(newVal != (wasMonthly?1:0)) {
                CalcPrefs.saveIntProp(getContext(), propId, newVal);
                refreshIncomeField();
            }
        }

        /**
         * Hides the middle-class, kickass, current and goal blocks. Info, input and chart pages
         * call this.
         */
        void hideCoreLayouts(View view) {
            LinearLayout mcl = view.findViewById(R.id.middleClassLayout);
            mcl.setVisibility(View.GONE);
            mcl = view.findViewById(R.id.kickassLayout);
            mcl.setVisibility(View.GONE);
            mcl = view.findViewById(R.id.currentLayout);
            mcl.setVisibility(View.GONE);
            mcl = view.findViewById(R.id.goalLayout);
            mcl.setVisibility(View.GONE);
        }

        void hidePieChartLayout(View view) {
            LinearLayout pcl = view.findViewById(R.id.pieChartLayout);
            pcl.setVisibility(View.GONE);
        }

        /**
         * Hides the household, income and monthly inputs and the reset button. Used by every page
         * type except the input page.
         */
        void hideInputLayouts(View view) {
            LinearLayout hidden;

            hidden = view.findViewById(R.id.adultsLayout);
            hidden.setVisibility(View.GONE);
            hidden = view.findViewById(R.id.kidsLayout);
            hidden.setVisibility(View.GONE);
            hidden = view.findViewById(R.id.incomeLayout);
            hidden.setVisibility(View.GONE);
            hidden = view.findViewById(R.id.monthlyLayout);
            hidden.setVisibility(View.GONE);
            AppCompatButton resetButton = view.findViewById(R.id.resetAllValues);
            resetButton.setVisibility(View.GONE);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_middle_class, container, false);
            int sectionNumber = getArguments().getInt("section_number");
            // getTopicAmount uses the settings topic to compute category amounts, so it is looked
            // up for every page.
            summaryTopic = IncomeCalculator.findSettingsTopic(sections);
            topic = sections.get(sectionNumber);
            Timber.d("onCreateView %s", topic.title);

            TextView sectionText = rootView.findViewById(R.id.section_label);
            sectionText.setText(topic.title);

            TextView descriptionText = rootView.findViewById(R.id.descriptionText);
            String htmlDesc = topic.desc;
            // On info pages, each link title from the first suggestion, with its asterisks
            // removed, is wrapped in an anchor wherever it appears in the description. For
            // example, a link text of "*Guide" wraps every occurrence of "Guide". The page needs
            // at least one suggestion.
            if(topic.id == TYPE_INFO){
                ArrayList<Topic.Link> links = topic.suggestions.get(0).links;
                for(int i=0; i<links.size(); i++) {
                    String title = links.get(i).text.replace("*","");
                    htmlDesc = htmlDesc.replace(title, "<a href='"+links.get(i).url+"'>"+title+"");
                }
            }
            // Double newlines are removed before the HTML is parsed.
            descriptionText.setText(Html.fromHtml((htmlDesc).replace("\n\n","")));

            // Makes the anchors clickable and sends clicks through createLinkMovementMethod's
            // handler.
            descriptionText.setMovementMethod(createLinkMovementMethod());
            if(topic.id == TYPE_INFO) {
                hideInputLayouts(rootView);
                hideCoreLayouts(rootView);
                hideArticleLayouts(rootView);
                hidePieChartLayout(rootView);
            }
            else if(topic.id == TYPE_INPUT) {
                Spinner spinner = rootView.findViewById(R.id.adultsInputSpinner);
                // The tag holds the property id, which the listener reads back through
                // parent.getTag().
                spinner.setTag(IncomeCalculator.ADULTS);
                // Positions 0 to 3 map to 1 to 4 adults, so the count is position plus one.
                Integer[] numAdults = {1,2,3,4};
                ArrayAdapter<Integer> numAdultsAdapter = new ArrayAdapter<Integer>(getContext(), R.layout.spinner_item, numAdults);
                spinner.setAdapter(numAdultsAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (!ignoreListeners) {
                            int numAdults = position + 1;
                            int oldAdults = IncomeCalculator.getAdultCount(getContext());
                            // Only a real change is saved. Selecting the already stored count, as
                            // the refresh code does, writes nothing.
                            if(numAdults != oldAdults) {
                                boolean monthly = IncomeCalculator.isMonthly(getContext());
                                CalcPrefs.saveIntProp(getContext(), (int) parent.getTag(), numAdults);
                                Timber.d("selected adults: %d", numAdults);
                                Integer curVal = CalcPrefs.findIntProp(getContext(), IncomeCalculator.INCOME);
                                // The new default income is computed for the new adult count and
                                // shown as the hint.
                                int goodValue = IncomeCalculator.getDefaultIncomeAtRate(sections, numAdults, monthly);
                                EditText incomeText = rootView.findViewById(R.id.incomeEditText);
                                incomeText.setHint(String.format(Locale.US, "", goodValue));
                                // If the stored income still equals the default for the old adult
                                // count, it is replaced with the new default. For example, moving
                                // from 1 to 2 adults while income sits at the 1-adult default
                                // stores the 2-adult default. An income the user typed in is left
                                // alone.
                                if(curVal != null && curVal == IncomeCalculator.getDefaultIncomeAtRate(sections, oldAdults, monthly)){
                                    incomeText.setText(AppUtils.formatNumber(goodValue));
                                    CalcPrefs.saveIntProp(getContext(), (int) incomeText.getTag(), goodValue);
                                }
                            }
                        }
                    }
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
                spinner = rootView.findViewById(R.id.kidsInputSpinner);
                spinner.setTag(IncomeCalculator.KIDS);
                // Positions equal the kids count, from 0 to 8.
                Integer[] numKids = {0,1,2,3,4,5,6,7,8};
                ArrayAdapter<Integer> numKidsAdapter = new ArrayAdapter<Integer>(getContext(), R.layout.spinner_item, numKids);
                spinner.setAdapter(numKidsAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // As with the adults, the count is saved only when it differs from the
                        // stored count.
                        if (!ignoreListeners && position != IncomeCalculator.getKidsCount(getContext())) {
                            CalcPrefs.saveIntProp(getContext(), (int) parent.getTag(), position);
                            Timber.d("selected kids: %d", position);
                        }
                    }
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
                Switch mSwitch = rootView.findViewById(R.id.switchMonthly);
                // Read back as the property id in onMonthlyToggled.
                mSwitch.setTag(4245);
                mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        Timber.d("checkedChanged");
                        // Passes the change to onMonthlyToggled when ignoreListeners is false.
                        if (!ignoreListeners) {
                            onMonthlyToggled((Switch) compoundButton);
                        }
                    }
                });

                incomeEditText = rootView.findViewById(R.id.incomeEditText);
                // The first tag is the income property id. The keyed tag starts as false so the
                // cast in the listener below never sees null.
                incomeEditText.setTag(IncomeCalculator.INCOME);
                incomeEditText.setTag(R.id.ignoreTriggers, false);
                incomeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        // Returning true consumes the action while a programmatic update is in
                        // progress. Otherwise CalcPrefs handles and saves the edit.
                        if((boolean) textView.getTag(R.id.ignoreTriggers)){ return true; }
                        return CalcPrefs.onIncomeEditorAction(textView, i);
                    }
                });

                AppCompatButton resetButton = rootView.findViewById(R.id.resetAllValues);
                resetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showResetDialog(view);
                    }
                });

                hideCoreLayouts(rootView);
                hideArticleLayouts(rootView);
                hidePieChartLayout(rootView);
            }
            else if(topic.id == TYPE_CHART) {
                // The chart page shows only the chart, the actions and the articles, so the
                // description is hidden.
                descriptionText.setVisibility(View.GONE);
                hideInputLayouts(rootView);
                hideCoreLayouts(rootView);

                pieChart = rootView.findViewById(R.id.summaryPieChart);
                pieChart.setOnChartValueSelectedListener(this);

                TabLayout tabLayout = rootView.findViewById(R.id.pieChartTabs);
                tabLayout.setClipToOutline(true);
                // Selects the third tab before the listener is attached, so this selection does
                // not redraw the chart. The layout must hold at least three tabs.
                tabLayout.getTabAt(2).select();

                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    public void onTabReselected(TabLayout.Tab tab) {}
                    public void onTabSelected(TabLayout.Tab tab) {
                        Timber.d("pieChart tabselected");
                        // The tab's text chooses the dataset inside updatePieChartData's switch.
                        // getView() is used because the listener runs after onCreateView has
                        // returned.
                        updatePieChartData(getView(), tab.getText().toString(), true);
                    }
                    public void onTabUnselected(TabLayout.Tab tab) {}
                });

                addActionLinks(rootView);
                addArticleLinks(rootView);
                // The first draw passes an empty category name, which falls to the default branch
                // and shows current values.
                updatePieChart(rootView);
            }
            else{
                // Spending category page. Its current and goal fields carry the property ids for
                // this topic's myVal and targetVal.
                hideInputLayouts(rootView);

                EditText valueText = rootView.findViewById(R.id.currentEditText);
                int currentCellTagId = IncomeCalculator.getPropId(topic, "myVal");
                valueText.setTag(currentCellTagId);
                // Starts as false so later code that reads this tag finds a value.
                valueText.setTag(R.id.ignoreTriggers, false);

                valueText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        Timber.d("handle text change from onEditorAction");
                        return CalcPrefs.onIncomeEditorAction(textView, i);
                    }
                });

                // Losing focus commits the text as if Done had been pressed, so leaving the field
                // without pressing Done still saves it.
                valueText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View view, boolean focusIs) {
                        Timber.d("handle text change from onFocus: %d focusIs: %s", (int) view.getTag(), ((focusIs) ? "true" : "false"));
                        if(!focusIs) { CalcPrefs.onIncomeEditorAction((TextView)view, EditorInfo.IME_ACTION_DONE); }
                    }
                });

                valueText = rootView.findViewById(R.id.goalEditText);
                int targetCellTagId = IncomeCalculator.getPropId(topic, "targetVal");
                valueText.setTag(targetCellTagId);
                valueText.setTag(R.id.ignoreTriggers, false);

                valueText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        return CalcPrefs.onIncomeEditorAction(textView, i);
                    }
                });

                // The goal field gets the same commit-on-blur behavior as the current field.
                valueText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View view, boolean focusIs) {
                        Timber.d("handle text change from onFocus: %d focusIs: %s", (int) view.getTag(), ((focusIs) ? "true" : "false"));
                        if(!focusIs) { CalcPrefs.onIncomeEditorAction((TextView)view, EditorInfo.IME_ACTION_DONE); }
                    }
                });

                hidePieChartLayout(rootView);
                addActionLinks(rootView);
                addArticleLinks(rootView);
            }
            // Every page type loads its stored values here. Case 1 in updateControlValues does
            // nothing.
            updateControlValues(rootView, true);
            return rootView;
        }

        /**
         * Hides the action, related-article and article-link blocks. Info and input pages call
         * this.
         */
        void hideArticleLayouts(View rootView) {
            LinearLayout hideLayout;
            hideLayout = rootView.findViewById(R.id.actionLayout);
            hideLayout.setVisibility(View.GONE);
            hideLayout = rootView.findViewById(R.id.relatedArticleLayout);
            hideLayout.setVisibility(View.GONE);
            hideLayout = rootView.findViewById(R.id.article_links_layout);
            hideLayout.setVisibility(View.GONE);
        }

        /**
         * An empty category name selects the default dataset, which shows current values or,
         * failing those, middle-class amounts.
         */
        void updatePieChart(View rootView) {
            Timber.d("pieChartUpdate()");
            updatePieChartData(rootView, "", true);
        }

        /**
         * Recomputes the totals and builds one slice per category topic, plus an optional savings
         * slice first. Amounts by tab: "Middle-class" and "Kickass" use computed amounts. "Goal"
         * uses the stored target, or the kickass amount if none is stored. Any other name uses the
         * stored current value, or the middle-class amount if none is stored.
         */
        void updatePieChartData(View rootView, String catName, Boolean includeSavings) {
            Timber.d("pieChartUpdate(.., .., ...)");
            Timber.d("pieChart dataset = %s", catName);
            List<PieEntry> entries = new ArrayList<>();
            int amount;
            boolean monthly = IncomeCalculator.isMonthly(getContext());
            totalSpend = 0;
            totalIncome = IncomeCalculator.getIncome(getContext(), sections);
            for(Topic topic: sections) {
                if(topic.id > TYPE_CHART) {
                    Integer prop;
                    switch (catName) {
                        case "Middle-class":
                            amount = IncomeCalculator.getTopicAmount(getContext(), topic, summaryTopic, false);
                            break;
                        case "Goal":
                            prop = CalcPrefs.findIntProp(getContext(), IncomeCalculator.getPropId(topic, "targetVal"));
                            if(prop == null) { amount = IncomeCalculator.getTopicAmount(getContext(), topic, summaryTopic, true); }
                            else { amount = prop / (monthly ? 12 : 1); }
                            break;
                        case "Kickass":
                            amount = IncomeCalculator.getTopicAmount(getContext(), topic, summaryTopic, true);
                            break;
                        default:
                            prop = CalcPrefs.findIntProp(getContext(), IncomeCalculator.getPropId(topic, "myVal"));
                            if(prop == null) { amount = IncomeCalculator.getTopicAmount(getContext(), topic, summaryTopic, false); }
                            else { amount = prop / (monthly ? 12 : 1); }
                            break;
                    }
                    // Every amount counts toward the total, but only positive amounts get a slice.
                    totalSpend += amount;
                    if(amount > 0) {
                        // A slice's value is its percentage of income. For example, 1000 out of
                        // 4000 gives 25.0.
                        float percent = ((amount * 1.0f) / totalIncome) * 100;

                        entries.add(new PieEntry(percent, topic.title));
                    }
                }
            }
            int savings = 0;
            if(includeSavings) {
                // Savings are income minus spending. A negative result is labelled Borrowing and
                // drawn with its absolute value. For example, an income of 4000 and a spend of
                // 4400 give -10%, shown as a Borrowing slice of 10.
                savings = totalIncome - totalSpend;
                float savingsPercent = 100 * ((savings * 1.0f) / (totalIncome));
                String label = (savings > 0) ? "Savings" : "Borrowing";
                // Inserted at index 0, which is the entry the highlight below selects.
                entries.add(0, new PieEntry(Math.abs(savingsPercent), label));
            }

            pieChart.setDrawEntryLabels(false);
            pieChart.setRotationEnabled(false);
            pieChart.setHoleRadius(55f);
            pieChart.setHoleColor(Color.TRANSPARENT);
            pieChart.getDescription().setEnabled(false);
            pieChart.setCenterTextSize(16f);
            Legend l = pieChart.getLegend();
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.CENTER);
            l.setOrientation(Legend.LegendOrientation.VERTICAL);
            l.setTextColor(Color.BLACK);
            l.setTextSize(18f);
            l.setXEntrySpace(240f);
            l.setYEntrySpace(-6f);
            l.setYOffset(-60f);

            PieDataSet dataSet = new PieDataSet(entries, "");

            // The first color goes to the slice at index 0, and its choice depends on whether
            // savings are positive.
            dataSet.setColors(ColorTemplate.rgb((savings > 0)?"":""),
                    ColorTemplate.rgb(""),
                    ColorTemplate.rgb(""),
                    ColorTemplate.rgb(""),
                    ColorTemplate.rgb(""),
                    ColorTemplate.rgb(""),
                    ColorTemplate.rgb(""),
                    ColorTemplate.rgb(""),
                    ColorTemplate.rgb(""),
                    ColorTemplate.rgb(""),
                    ColorTemplate.rgb(""));
            dataSet.setValueTextColor(ColorTemplate.rgb(""));
            dataSet.setValueTextSize(16f);
            dataSet.setValueTypeface(Typeface.DEFAULT_BOLD);

            // Formats the slice value labels.
            dataSet.setValueFormatter(new PercentValueFormatter());

            PieData data = new PieData(dataSet);
            pieChart.setData(data);
            // Each update restarts the 1-second draw animation.
            pieChart.clearAnimation();
            pieChart.animateXY(1000, 1000);

            // When a savings slice exists, it is highlighted as x 0 in dataset 0, and its label
            // and value fill the center. The list is never empty here because the savings entry
            // was just added.
            if(includeSavings) {
                PieEntry firstEntry = entries.get(0);
                pieChart.highlightValue(0.0f, firstEntry.getValue(), 0);
                setPieCenterText(firstEntry.getLabel(), firstEntry.getValue());
            }

            pieChart.invalidate();

            // The retirement text depends on the totals just computed, so it is refreshed last.
            updateRetirementEstimate(rootView);
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser && getView() != null) {
                if (topic != null) {
                    updateControlValues(getView(), false);
                    ignoreListeners = false;
                    Timber.d("frag onUserVisible is now visible and we have a topic: %s", topic.title);
                }
                Timber.d("frag is now visible onUserVisible");
            }
        }

        void setPieCenterText(String categoryName, float value) {
            // The displayed amount is value times totalIncome divided by 100000. The annual form
            // is truncated to an int, while the monthly form keeps the float.
            int centSpend = (int)((value / 100000.0f) * totalIncome);
            String  numDisplay = (String.format(Locale.US, "", centSpend));
            if(IncomeCalculator.isMonthly(getContext())) {
                numDisplay = (String.format(Locale.US, "", (value / 100000.0f) * totalIncome));
            }
            String strName = categoryName;

            // Breaks long labels across two lines so they fit inside the hole.
            switch(categoryName) {
                case "Transportation": strName = "Trans-\nportation"; break;
                case "Entertainment": strName = "Enter-\ntainment"; break;
                case "Total Spend": strName = "Total\nSpend"; break;
            }
            pieChart.setCenterText(strName + "\n" + String.format(Locale.US, "", value) + "%\n" + numDisplay + "");
        }

        /**
         * Shows the stored income divided by 12 in monthly mode. If nothing is stored, the field
         * is cleared, but only when it has text. The hint gets the default income.
         */
        void refreshIncomeField() {
            Integer savedIncome = CalcPrefs.findIntProp(this.getContext(), (int) incomeEditText.getTag());
            boolean monthly = CalcPrefs.isFlagEnabled(getContext());
            if(savedIncome != null) {
                Integer newIncome = (savedIncome / (monthly?12:1));
                incomeEditText.setTag(R.id.ignoreTriggers, true);
                incomeEditText.setText(AppUtils.formatNumber(newIncome));
                incomeEditText.setTag(R.id.ignoreTriggers, false);
            }else{
                if(!incomeEditText.getText().toString().isEmpty()) {
                    incomeEditText.setTag(R.id.ignoreTriggers, true);
                    incomeEditText.setText("");
                    incomeEditText.setTag(R.id.ignoreTriggers, false);
                }
            }
            int defaultIncome = IncomeCalculator.getDefaultIncome(getContext(),sections);
            // For example, a default of 52480 becomes 52.48, rounds to 52, and is shown as 52000.
            if( !monthly ) { defaultIncome = Math.round(defaultIncome/1000f)*1000 ; } //round to nearest 1K for annual income placeholder
            Timber.d("defaultIncome : %d",defaultIncome);
            incomeEditText.setHint(AppUtils.formatNumber(defaultIncome));
        }

        /**
         * Annualizes both totals, multiplying by 12 in monthly mode, then uses the savings
         * fraction for the years shown. A fraction of zero or less keeps the text " Never".
         */
        void updateRetirementEstimate(View rootView){
            boolean monthly = IncomeCalculator.isMonthly(getContext());
            int multiplier = monthly?12:1;
            int annualSpend = totalSpend * multiplier;
            int annualIncome = totalIncome * multiplier;
            // For example, an income of 80000 and a spend of 60000 give 0.25.
            float percentSaved = (annualIncome - annualSpend) / (1.0f * annualIncome);
            String yearsText = " Never";
            TextView yearsField = rootView.findViewById(R.id.yearsToRetirement);
            TextView amountNeeded = rootView.findViewById(R.id.amountNeeded);
            if(percentSaved > 0) {
                yearsText = String.format(Locale.US," %.1f years", RetirementCalc.logScale(percentSaved));
            }

            yearsField.setText(yearsText);
            int color = ColorTemplate.rgb((percentSaved > 0)?"":"");
            yearsField.setTextColor(color);

            // Shows 25 times annual spending in millions with one decimal. For example, 60000
            // gives 25 × 60000 / 100000 = 15, which rounds to 15 and divides by 10 to give 1.5
            // million.
            double value = (Math.round(25*annualSpend/100000f)/10f);
            amountNeeded.setText(String.format(Locale.US, " %.1f million", value));
            Timber.d("setting years to retirement %f", value);
        }

        /**
         * Builds one text view listing the topic's links, with the part of each link text before "
         * - " turned into an anchor, and appends it to the article-links block.
         */
        void addArticleLinks(View view) {
            LinearLayout layout = view.findViewById(R.id.article_links_layout);
            TextView textView = new TextView(getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(params);
            textView.setPadding(5, 5, 5, 0);
            textView.setFontFeatureSettings("@font/alegreya_regular");
            textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "alegreya_regular.ttf"));
            textView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            textView.setTextSize(20f);
            textView.setLinkTextColor(getResources().getColor(R.color.brown_bright));

            String articleText="";
            ArrayList<Topic.Link> links = topic.links;
            for(int i=0; i<links.size(); i++) {
                String title = links.get(i).text;
                // Text without " - " is added as plain text. When the prefix exists, replace wraps
                // every occurrence of it in the title.
                int index = title.indexOf(" - ");
                String blue = "";
                if(index!=-1) {
                    blue = title.substring(0, index);
                    String link = links.get(i).url;
                    title = title.replace(blue, "<a href='" + link + "'>" + blue + "");
                }
                articleText += title+"";
            }
            Spanned spn1 = Html.fromHtml(articleText);

            textView.setText(indentText(spn1, 0, 35));
            textView.setLineSpacing(1f, 1.2f);
            if(getContext().getAssets() != null) {
                Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "alegreya_regular.ttf");
                textView.setTypeface(tf);
            }
            textView.setMovementMethod(createLinkMovementMethod());
            layout.addView(textView);
        }

        /**
         * For each suggestion, adds a numbered row (a badge with i+1 and the suggestion text) and
         * a link block below it. ConstraintSet chains them from top to bottom.
         */
        void addActionLinks(View view) {
            ConstraintLayout layout = view.findViewById(R.id.action_links_layout);
            ViewGroup.LayoutParams params;
            // Converts 50, 40, 30 and 25 dp to pixels for the row height, the text height and the
            // badge's width and height.
            int height =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            int height2 =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            int width3 =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            int height3 =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
            int previousId = 0;
            for (int i = 0; i < topic.suggestions.size(); i++) {
                LinearLayout newRow = new LinearLayout(getContext());
                params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                newRow.setLayoutParams(params);
                newRow.setOrientation(LinearLayout.HORIZONTAL);
                // Generated ids are set before any constraint is connected, because ConstraintSet
                // works by id.
                newRow.setId(View.generateViewId());

                TextView text2 = new TextView(getContext());
                params = new TableRow.LayoutParams(width3, height3);
                text2.setLayoutParams(params);
                text2.setBackground(getResources().getDrawable(R.drawable.brown_bar));
                text2.setFontFeatureSettings("@font/alegreya_regular");
                text2.setTextAlignment(LinearLayout.TEXT_ALIGNMENT_CENTER);
                text2.setTextColor(getResources().getColor(R.color.true_white));
                text2.setTextSize(24f);
                text2.setLineSpacing(0, 0f);
                text2.setPadding(0, -10, 0, 0);
                text2.setText(String.valueOf(i + 1));
                text2.setId(View.generateViewId());
                if (getContext().getAssets() != null) {
                    Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "alegreya_regular.ttf");
                    text2.setTypeface(tf);
                }

                TextView text = new TextView(getContext());
                params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height2);
                text.setLayoutParams(params);
                text.setPadding(10, 0, 0, 0);
                text.setFontFeatureSettings("@font/alegreya_regular");
                text.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                text.setTextSize(25f);
                text.setId(View.generateViewId());
                if (getContext().getAssets() != null) {
                    Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "alegreya_regular.ttf");
                    text.setTypeface(tf);
                }
                text.setText(topic.suggestions.get(i).desc);


                newRow.addView(text2);
                newRow.addView(text);
                layout.addView(newRow);

                ConstraintSet constraintSet =  new ConstraintSet();
                // The set is cloned after addView so it includes the new row.
                constraintSet.clone(layout);

                if(i == 0){
                    // Target id 0 is ConstraintSet.PARENT_ID, so the first row is pinned to the
                    // top of the layout.
                    constraintSet.connect(newRow.getId(),ConstraintSet.TOP,0,ConstraintSet.TOP,0);
                    constraintSet.applyTo(layout);
                }
                else {
                    // Each later row is placed under the previous suggestion's link block.
                    constraintSet.connect(newRow.getId(),ConstraintSet.TOP,previousId,ConstraintSet.BOTTOM,0);
                    constraintSet.applyTo(layout);
                }

                TextView linkField = new TextView(getContext());
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                linkField.setLayoutParams(params);
                linkField.setPadding(5, 5, 5, 0);
                linkField.setFontFeatureSettings("@font/alegreya_regular");
                linkField.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                linkField.setTextSize(20f);
                linkField.setLinkTextColor(getResources().getColor(R.color.brown_bright));

                String articleText = "";
                ArrayList<Topic.Link> links = topic.suggestions.get(i).links;
                for (int j = 0; j < links.size(); j++) {
                    String title = links.get(j).text;
                    int index = title.indexOf(" - ");
                    String blue = "";
                    if (index != -1) {
                        blue = title.substring(0, index);
                        String link = links.get(j).url;
                        title = title.replace(blue, "<a href='" + link + "'>" + blue + "");
                    }
                    articleText += title + "";
                }

                Spanned spn1 = Html.fromHtml(articleText);

                linkField.setText(indentText(spn1, 0, 35));
                linkField.setLineSpacing(1f, 1.2f);
                linkField.setId(View.generateViewId());
                if (getContext().getAssets() != null) {
                    Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "alegreya_regular.ttf");
                    linkField.setTypeface(tf);
                }

                // Remembers this link block so the next row can attach beneath it.
                previousId = linkField.getId();
                linkField.setMovementMethod(createLinkMovementMethod());
                layout.addView(linkField);

                constraintSet =  new ConstraintSet();
                constraintSet.clone(layout);
                // The link block sits directly under its own row.
                constraintSet.connect(linkField.getId(),ConstraintSet.TOP,newRow.getId(),ConstraintSet.BOTTOM,0);
                constraintSet.applyTo(layout);

            } //end for ACTION
        }

        /**
         * Loads stored values into the page's controls according to topic.id. Case 3 uses the
         * totals from the last chart update.
         */
        void updateControlValues(View rootView, boolean formatted) {
            Timber.d("we are in onUserVisible updateControlValues for %s", topic.title);
            boolean monthly = IncomeCalculator.isMonthly(getContext());

            switch(topic.id) {
                case 1:
                    break;
                case 2:
                    ((Spinner) rootView.findViewById(R.id.adultsInputSpinner)).setSelection(IncomeCalculator.getAdultCount(getContext())-1, false);
                    ((Spinner) rootView.findViewById(R.id.kidsInputSpinner)).setSelection(IncomeCalculator.getKidsCount(getContext()), false);
                    ((Switch) rootView.findViewById(R.id.switchMonthly)).setChecked(monthly);
                    // The ignoreTriggers tag is set around refreshIncomeField here as well.
                    incomeEditText.setTag(R.id.ignoreTriggers, true);
                    refreshIncomeField();
                    incomeEditText.setTag(R.id.ignoreTriggers, false);
                    break;
                case 3:
                    updateRetirementEstimate(rootView);
                    break;
                default:
                    // The computed middle-class and kickass amounts are shown as values and reused
                    // as hints for the current and goal fields.
                    String amountString = AppUtils.formatNumber(IncomeCalculator.getTopicAmount(getContext(), topic, summaryTopic, false));
                    String kickassString = AppUtils.formatNumber(IncomeCalculator.getTopicAmount(getContext(), topic, summaryTopic, true));
                    ((TextView) rootView.findViewById(R.id.middleClassValue)).setText(amountString);
                    ((TextView) rootView.findViewById(R.id.kickassValue)).setText(kickassString);
                    EditText valueText = rootView.findViewById(R.id.currentEditText);
                    // The tag holds the myVal property id assigned in onCreateView. A stored value
                    // is shown divided by 12 in monthly mode.
                    Integer currentVal = CalcPrefs.findIntProp(getContext(), (int) valueText.getTag());
                    if(currentVal!=null) {
                        currentVal = currentVal/(monthly?12:1);
                        valueText.setTag(R.id.ignoreTriggers, true);
                        valueText.setText(AppUtils.formatNumber(currentVal));
                        valueText.setTag(R.id.ignoreTriggers, false);
                    }
                    else {
                        // With nothing stored, the field is cleared only if it has text, so the
                        // hint shows through.
                        if(!valueText.getText().toString().isEmpty()) {
                            valueText.setTag(R.id.ignoreTriggers, true);
                            valueText.setText("");
                            valueText.setTag(R.id.ignoreTriggers, false);
                        }
                    }
                    valueText.setHint(amountString);

                    valueText = rootView.findViewById(R.id.goalEditText);
                    // The goal field uses the same rules, keyed by the targetVal property id.
                    currentVal = CalcPrefs.findIntProp(getContext(), (int) valueText.getTag());
                    if(currentVal!=null) {
                        currentVal = currentVal/(monthly?12:1);
                        valueText.setTag(R.id.ignoreTriggers, true);
                        valueText.setText(AppUtils.formatNumber(currentVal));
                        valueText.setTag(R.id.ignoreTriggers, false);
                    }
                    else {
                        if(!valueText.getText().toString().isEmpty()){
                            valueText.setTag(R.id.ignoreTriggers, true);
                            valueText.setText("");
                            valueText.setTag(R.id.ignoreTriggers, false);
                        }
                    }
                    valueText.setHint(kickassString);
                    break;
            }
        }
    }
}
