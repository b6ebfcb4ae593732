/*
 * Holds fixed integer arrays, each followed by int constants that are plain positions inside it.
 * For example, VIEW_ATTR_7 is just index 7 of ViewAttrs, so an array and its constants must change
 * together. Inserting a value shifts every later entry, and the matching constants then pick out
 * different values. The numbers in each array are in ascending order, so keeping that order when
 * adding one can also move later constants.
 */
package resources;

// Attribute arrays, each followed by the positions of its entries.
public final class StyleableAttrs {
    public static final int[] CardAttrs = new int[]{16843534, 2130969489};

    /**
     * ShapeAttrs repeats six of the ten values in ChipAttrs at other positions; for example,
     * SHAPE_ATTR_3 and CHIP_ATTR_5 both select 2130968933.
     */
    public static final int[] ShapeAttrs = new int[]{16843247, 16843248, 16843249, 2130968933, 2130969571, 2130969572};
    public static final int SHAPE_ATTR_0 = 0;
    public static final int SHAPE_ATTR_1 = 1;
    public static final int SHAPE_ATTR_2 = 2;
    public static final int SHAPE_ATTR_3 = 3;
    public static final int SHAPE_ATTR_4 = 4;
    public static final int SHAPE_ATTR_5 = 5;

    /**
     * There are twelve values, and VIEW_ATTR_0 through VIEW_ATTR_11 cover every position, so the
     * last constant equals ViewAttrs.length - 1.
     */
    public static final int[] ViewAttrs = new int[]{16843250, 16843251, 16843252, 16843253, 16843254, 16843255,
            2130968926, 2130968927, 2130968928, 2130968932, 2130969378, 2130969430};
    public static final int VIEW_ATTR_0 = 0;
    public static final int VIEW_ATTR_1 = 1;
    public static final int VIEW_ATTR_2 = 2;
    public static final int VIEW_ATTR_3 = 3;
    public static final int VIEW_ATTR_4 = 4;
    public static final int VIEW_ATTR_5 = 5;
    public static final int VIEW_ATTR_6 = 6;
    public static final int VIEW_ATTR_7 = 7;
    public static final int VIEW_ATTR_8 = 8;
    public static final int VIEW_ATTR_9 = 9;
    public static final int VIEW_ATTR_10 = 10;
    public static final int VIEW_ATTR_11 = 11;

    /**
     * Its single value is the one at BUTTON_ATTR_4, so PROGRESS_ATTR_0 and BUTTON_ATTR_4 index
     * different arrays but name the same value.
     */
    public static final int[] ProgressAttrs = new int[]{2130969755};
    public static final int PROGRESS_ATTR_0 = 0;

    /**
     * ButtonAttrs is ListAttrs with one more entry at the end, so BUTTON_ATTR_0 to 3 and
     * LIST_ATTR_0 to 3 select the same values.
     */
    public static final int[] ButtonAttrs = new int[]{16842930, 16843256, 2130968985, 2130968986, 2130969755};
    public static final int BUTTON_ATTR_0 = 0;
    public static final int BUTTON_ATTR_1 = 1;
    public static final int BUTTON_ATTR_2 = 2;
    public static final int BUTTON_ATTR_3 = 3;
    public static final int BUTTON_ATTR_4 = 4;

    public static final int[] ListAttrs = new int[]{16842930, 16843256, 2130968985, 2130968986};
    public static final int LIST_ATTR_0 = 0;
    public static final int LIST_ATTR_1 = 1;
    public static final int LIST_ATTR_2 = 2;
    public static final int LIST_ATTR_3 = 3;

    /**
     * There are thirty-six values over several lines, and LAYOUT_ATTR_0 to LAYOUT_ATTR_35 count
     * them in order, so a value added mid-array changes what each later constant selects.
     */
    public static final int[] LayoutAttrs = new int[]{16842754, 16842765, 16842766, 16842994, 16843233, 16843238,
            16843240, 16843241, 16843242, 16843243, 16843244, 16843245, 16843246, 16843491, 16844124, 16844129,
            2130968625, 2130968627, 2130968920, 2130968923, 2130968973, 2130968975, 2130969070, 2130969097,
            2130969102, 2130969129, 2130969159, 2130969173, 2130969391, 2130969418, 2130969488, 2130969500,
            2130969515, 2130969570, 2130969698, 2130969774};
    public static final int LAYOUT_ATTR_0 = 0;
    public static final int LAYOUT_ATTR_1 = 1;
    public static final int LAYOUT_ATTR_2 = 2;
    public static final int LAYOUT_ATTR_3 = 3;
    public static final int LAYOUT_ATTR_4 = 4;
    public static final int LAYOUT_ATTR_5 = 5;
    public static final int LAYOUT_ATTR_6 = 6;
    public static final int LAYOUT_ATTR_7 = 7;
    public static final int LAYOUT_ATTR_8 = 8;
    public static final int LAYOUT_ATTR_9 = 9;
    public static final int LAYOUT_ATTR_10 = 10;
    public static final int LAYOUT_ATTR_11 = 11;
    public static final int LAYOUT_ATTR_12 = 12;
    public static final int LAYOUT_ATTR_13 = 13;
    public static final int LAYOUT_ATTR_14 = 14;
    public static final int LAYOUT_ATTR_15 = 15;
    public static final int LAYOUT_ATTR_16 = 16;
    public static final int LAYOUT_ATTR_17 = 17;
    public static final int LAYOUT_ATTR_18 = 18;
    public static final int LAYOUT_ATTR_19 = 19;
    public static final int LAYOUT_ATTR_20 = 20;
    public static final int LAYOUT_ATTR_21 = 21;
    public static final int LAYOUT_ATTR_22 = 22;
    public static final int LAYOUT_ATTR_23 = 23;
    public static final int LAYOUT_ATTR_24 = 24;
    public static final int LAYOUT_ATTR_25 = 25;
    public static final int LAYOUT_ATTR_26 = 26;
    public static final int LAYOUT_ATTR_27 = 27;
    public static final int LAYOUT_ATTR_28 = 28;
    public static final int LAYOUT_ATTR_29 = 29;
    public static final int LAYOUT_ATTR_30 = 30;
    public static final int LAYOUT_ATTR_31 = 31;
    public static final int LAYOUT_ATTR_32 = 32;
    public static final int LAYOUT_ATTR_33 = 33;
    public static final int LAYOUT_ATTR_34 = 34;
    public static final int LAYOUT_ATTR_35 = 35;

    /**
     * TabAttrs and TabLayoutAttrs hold the same four values in the same order but are separate
     * arrays.
     */
    public static final int[] TabAttrs = new int[]{16842994, 16843049, 16843050, 2130968626};

    public static final int[] TabLayoutAttrs = new int[]{16842994, 16843049, 16843050, 2130968626};

    /**
     * The constants here start at position 1; for example, TOOLBAR_ATTR_1 picks 2130969124, the
     * second entry.
     */
    public static final int[] ToolbarAttrs = new int[]{16843239, 2130969124, 2130969392};
    public static final int TOOLBAR_ATTR_1 = 1;
    public static final int TOOLBAR_ATTR_2 = 2;

    /**
     * ITEM_ATTR_2 and ITEM_ATTR_3 index the last two of the four entries.
     */
    public static final int[] ItemAttrs = new int[]{16843039, 16843040, 2130969319, 2130969324};
    public static final int ITEM_ATTR_2 = 2;
    public static final int ITEM_ATTR_3 = 3;

    public static final int[] MenuAttrs = new int[]{2130968746, 2130968929, 2130968961, 2130968966, 2130969431,
            2130969432, 2130969433, 2130969434, 2130969435, 2130969436, 2130969437, 2130969438, 2130969439,
            2130969440, 2130969486, 2130969575, 2130969576};

    /**
     * There are seven values, and SPINNER_ATTR_1 to SPINNER_ATTR_6 cover positions from the second
     * onward.
     */
    public static final int[] SpinnerAttrs = new int[]{16842994, 16843062, 2130968620, 2130969330, 2130969485,
            2130969507, 2130969752};
    public static final int SPINNER_ATTR_1 = 1;
    public static final int SPINNER_ATTR_2 = 2;
    public static final int SPINNER_ATTR_3 = 3;
    public static final int SPINNER_ATTR_4 = 4;
    public static final int SPINNER_ATTR_5 = 5;
    public static final int SPINNER_ATTR_6 = 6;

    /**
     * ChipAttrs and SwitchAttrs hold identical ten-value lists, so CHIP_ATTR_n and SWITCH_ATTR_n
     * select the same value for each n from 0 to 9.
     */
    public static final int[] ChipAttrs = new int[]{16843247, 16843248, 16843249, 16843627, 16843628, 2130968933,
            2130969571, 2130969572, 2130969579, 2130969580};
    public static final int CHIP_ATTR_0 = 0;
    public static final int CHIP_ATTR_1 = 1;
    public static final int CHIP_ATTR_2 = 2;
    public static final int CHIP_ATTR_3 = 3;
    public static final int CHIP_ATTR_4 = 4;
    public static final int CHIP_ATTR_5 = 5;
    public static final int CHIP_ATTR_6 = 6;
    public static final int CHIP_ATTR_7 = 7;
    public static final int CHIP_ATTR_8 = 8;
    public static final int CHIP_ATTR_9 = 9;

    /**
     * The two arrays match only in content, so editing ChipAttrs or SwitchAttrs leaves the other
     * unchanged, along with its constants.
     */
    public static final int[] SwitchAttrs = new int[]{16843247, 16843248, 16843249, 16843627, 16843628, 2130968933,
            2130969571, 2130969572, 2130969579, 2130969580};
    public static final int SWITCH_ATTR_0 = 0;
    public static final int SWITCH_ATTR_1 = 1;
    public static final int SWITCH_ATTR_2 = 2;
    public static final int SWITCH_ATTR_3 = 3;
    public static final int SWITCH_ATTR_4 = 4;
    public static final int SWITCH_ATTR_5 = 5;
    public static final int SWITCH_ATTR_6 = 6;
    public static final int SWITCH_ATTR_7 = 7;
    public static final int SWITCH_ATTR_8 = 8;
    public static final int SWITCH_ATTR_9 = 9;
}
