/*
 * Holds two kinds of constant: int arrays that list attribute ids in ascending order, and int
 * positions into those arrays, where each position constant belongs to the array whose name it
 * starts with. An array's name gives its first and last id in hexadecimal, so
 * ATTRS_010100D4_7F0403CF starts with 16842964 (0x010100D4) and ends with 2130969551 (0x7F0403CF);
 * a COUNT_n suffix separates arrays that share both end ids. Every field is static final and set
 * once when the class initialises. A caller pairs an array with its own INDEX constants to find
 * where a given id sits in that array.
 */
package app.resources;

/**
 * Attribute sets for styled views, each named by the ids of its first and last attribute,
 * and the index of each attribute within its set.
 */
public final class StyleableIds {
    /**
     * Positions 0 to 7 into the eight-entry ATTRS_010100D4_7F0403CF, so INDEX_7 is its last slot.
     * Each constant's value equals its suffix. A position is only valid against its own array,
     * because one id can sit at different places in different sets: 2130968968 is at index 3 of
     * this array but at index 9 of ATTRS_010100D4_7F0403D2.
     */
    public static final int ATTRS_010100D4_7F0403CF_INDEX_0 = 0;
    public static final int ATTRS_010100D4_7F0403CF_INDEX_1 = 1;
    public static final int ATTRS_010100D4_7F0403CF_INDEX_2 = 2;
    public static final int ATTRS_010100D4_7F0403CF_INDEX_3 = 3;
    public static final int ATTRS_010100D4_7F0403CF_INDEX_4 = 4;
    public static final int ATTRS_010100D4_7F0403CF_INDEX_5 = 5;
    public static final int ATTRS_010100D4_7F0403CF_INDEX_6 = 6;
    public static final int ATTRS_010100D4_7F0403CF_INDEX_7 = 7;
    /**
     * Positions into the three-entry ATTRS_7F04029A_7F04029C. Its ids 2130969242, 2130969243 and
     * 2130969244 are consecutive, so index n holds 2130969242 + n.
     */
    public static final int ATTRS_7F04029A_7F04029C_INDEX_0 = 0;
    public static final int ATTRS_7F04029A_7F04029C_INDEX_1 = 1;
    public static final int ATTRS_7F04029A_7F04029C_INDEX_2 = 2;
    /**
     * Positions 0 to 11 give every slot of the twelve-entry ATTRS_7F04004C_7F04049F. INDEX_11
     * reaches 2130969759, which is the 0x7F04049F named as the set's last id.
     */
    public static final int ATTRS_7F04004C_7F04049F_INDEX_0 = 0;
    public static final int ATTRS_7F04004C_7F04049F_INDEX_1 = 1;
    public static final int ATTRS_7F04004C_7F04049F_INDEX_2 = 2;
    public static final int ATTRS_7F04004C_7F04049F_INDEX_3 = 3;
    public static final int ATTRS_7F04004C_7F04049F_INDEX_4 = 4;
    public static final int ATTRS_7F04004C_7F04049F_INDEX_5 = 5;
    public static final int ATTRS_7F04004C_7F04049F_INDEX_6 = 6;
    public static final int ATTRS_7F04004C_7F04049F_INDEX_7 = 7;
    public static final int ATTRS_7F04004C_7F04049F_INDEX_8 = 8;
    public static final int ATTRS_7F04004C_7F04049F_INDEX_9 = 9;
    public static final int ATTRS_7F04004C_7F04049F_INDEX_10 = 10;
    public static final int ATTRS_7F04004C_7F04049F_INDEX_11 = 11;
    /**
     * Positions 0 to 20 into ATTRS_0101011F_7F040399, which holds 22 ids. Slot 21 has no constant
     * here; its value 2130969497 is the 0x7F040399 from the name. Slots 13 to 19 hold the seven
     * ids that make up ATTRS_7F0402BB_7F04033A, so INDEX_13 here and INDEX_0 there would both
     * reach 2130969275.
     */
    public static final int ATTRS_0101011F_7F040399_INDEX_0 = 0;
    public static final int ATTRS_0101011F_7F040399_INDEX_1 = 1;
    public static final int ATTRS_0101011F_7F040399_INDEX_2 = 2;
    public static final int ATTRS_0101011F_7F040399_INDEX_3 = 3;
    public static final int ATTRS_0101011F_7F040399_INDEX_4 = 4;
    public static final int ATTRS_0101011F_7F040399_INDEX_5 = 5;
    public static final int ATTRS_0101011F_7F040399_INDEX_6 = 6;
    public static final int ATTRS_0101011F_7F040399_INDEX_7 = 7;
    public static final int ATTRS_0101011F_7F040399_INDEX_8 = 8;
    public static final int ATTRS_0101011F_7F040399_INDEX_9 = 9;
    public static final int ATTRS_0101011F_7F040399_INDEX_10 = 10;
    public static final int ATTRS_0101011F_7F040399_INDEX_11 = 11;
    public static final int ATTRS_0101011F_7F040399_INDEX_12 = 12;
    public static final int ATTRS_0101011F_7F040399_INDEX_13 = 13;
    public static final int ATTRS_0101011F_7F040399_INDEX_14 = 14;
    public static final int ATTRS_0101011F_7F040399_INDEX_15 = 15;
    public static final int ATTRS_0101011F_7F040399_INDEX_16 = 16;
    public static final int ATTRS_0101011F_7F040399_INDEX_17 = 17;
    public static final int ATTRS_0101011F_7F040399_INDEX_18 = 18;
    public static final int ATTRS_0101011F_7F040399_INDEX_19 = 19;
    public static final int ATTRS_0101011F_7F040399_INDEX_20 = 20;
    /**
     * The 42-entry ATTRS_01010034_7F040449 has named positions 0, 1, 3 to 37 and 39 to 41. Slots 2
     * and 38 (ids 16842904 and 2130969497) can only be reached by a literal index. Inserting or
     * removing an id in the array moves every later slot, so these values must be renumbered to
     * match.
     */
    public static final int ATTRS_01010034_7F040449_INDEX_0 = 0;
    public static final int ATTRS_01010034_7F040449_INDEX_1 = 1;
    public static final int ATTRS_01010034_7F040449_INDEX_3 = 3;
    public static final int ATTRS_01010034_7F040449_INDEX_4 = 4;
    public static final int ATTRS_01010034_7F040449_INDEX_5 = 5;
    public static final int ATTRS_01010034_7F040449_INDEX_6 = 6;
    public static final int ATTRS_01010034_7F040449_INDEX_7 = 7;
    public static final int ATTRS_01010034_7F040449_INDEX_8 = 8;
    public static final int ATTRS_01010034_7F040449_INDEX_9 = 9;
    public static final int ATTRS_01010034_7F040449_INDEX_10 = 10;
    public static final int ATTRS_01010034_7F040449_INDEX_11 = 11;
    public static final int ATTRS_01010034_7F040449_INDEX_12 = 12;
    public static final int ATTRS_01010034_7F040449_INDEX_13 = 13;
    public static final int ATTRS_01010034_7F040449_INDEX_14 = 14;
    public static final int ATTRS_01010034_7F040449_INDEX_15 = 15;
    public static final int ATTRS_01010034_7F040449_INDEX_16 = 16;
    public static final int ATTRS_01010034_7F040449_INDEX_17 = 17;
    public static final int ATTRS_01010034_7F040449_INDEX_18 = 18;
    public static final int ATTRS_01010034_7F040449_INDEX_19 = 19;
    public static final int ATTRS_01010034_7F040449_INDEX_20 = 20;
    public static final int ATTRS_01010034_7F040449_INDEX_21 = 21;
    public static final int ATTRS_01010034_7F040449_INDEX_22 = 22;
    public static final int ATTRS_01010034_7F040449_INDEX_23 = 23;
    public static final int ATTRS_01010034_7F040449_INDEX_24 = 24;
    public static final int ATTRS_01010034_7F040449_INDEX_25 = 25;
    public static final int ATTRS_01010034_7F040449_INDEX_26 = 26;
    public static final int ATTRS_01010034_7F040449_INDEX_27 = 27;
    public static final int ATTRS_01010034_7F040449_INDEX_28 = 28;
    public static final int ATTRS_01010034_7F040449_INDEX_29 = 29;
    public static final int ATTRS_01010034_7F040449_INDEX_30 = 30;
    public static final int ATTRS_01010034_7F040449_INDEX_31 = 31;
    public static final int ATTRS_01010034_7F040449_INDEX_32 = 32;
    public static final int ATTRS_01010034_7F040449_INDEX_33 = 33;
    public static final int ATTRS_01010034_7F040449_INDEX_34 = 34;
    public static final int ATTRS_01010034_7F040449_INDEX_35 = 35;
    public static final int ATTRS_01010034_7F040449_INDEX_36 = 36;
    public static final int ATTRS_01010034_7F040449_INDEX_37 = 37;
    public static final int ATTRS_01010034_7F040449_INDEX_39 = 39;
    public static final int ATTRS_01010034_7F040449_INDEX_40 = 40;
    public static final int ATTRS_01010034_7F040449_INDEX_41 = 41;
    /**
     * Positions 0 to 6 into the seven-entry ATTRS_7F0400B0_7F0403AC. Its last three slots hold
     * 2130969491, 2130969514 and 2130969516, and the last of these is 0x7F0403AC from the name.
     */
    public static final int ATTRS_7F0400B0_7F0403AC_INDEX_0 = 0;
    public static final int ATTRS_7F0400B0_7F0403AC_INDEX_1 = 1;
    public static final int ATTRS_7F0400B0_7F0403AC_INDEX_2 = 2;
    public static final int ATTRS_7F0400B0_7F0403AC_INDEX_3 = 3;
    public static final int ATTRS_7F0400B0_7F0403AC_INDEX_4 = 4;
    public static final int ATTRS_7F0400B0_7F0403AC_INDEX_5 = 5;
    public static final int ATTRS_7F0400B0_7F0403AC_INDEX_6 = 6;
    /**
     * Both positions of ATTRS_7F0400D8_7F0400DB, whose ids are 2130968792 and 2130968795. The name
     * gives only the end ids, not a full range, so 2130968793 and 2130968794 in between are not
     * members.
     */
    public static final int ATTRS_7F0400D8_7F0400DB_INDEX_0 = 0;
    public static final int ATTRS_7F0400D8_7F0400DB_INDEX_1 = 1;
    /**
     * Positions 0 to 2 into ATTRS_7F0400D9_7F040394. Its first id, 2130968793, falls between the
     * two ids of ATTRS_7F0400D8_7F0400DB, so sets with overlapping name ranges can still share no
     * entries. Its middle id, 2130969306, is also the only entry of ATTRS_7F0402DA.
     */
    public static final int ATTRS_7F0400D9_7F040394_INDEX_0 = 0;
    public static final int ATTRS_7F0400D9_7F040394_INDEX_1 = 1;
    public static final int ATTRS_7F0400D9_7F040394_INDEX_2 = 2;
    /**
     * Positions 0 to 22 cover all 23 entries of ATTRS_7F0400E7_7F040470, from 2130968807 at
     * INDEX_0 to 2130969712 at INDEX_22.
     */
    public static final int ATTRS_7F0400E7_7F040470_INDEX_0 = 0;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_1 = 1;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_2 = 2;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_3 = 3;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_4 = 4;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_5 = 5;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_6 = 6;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_7 = 7;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_8 = 8;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_9 = 9;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_10 = 10;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_11 = 11;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_12 = 12;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_13 = 13;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_14 = 14;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_15 = 15;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_16 = 16;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_17 = 17;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_18 = 18;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_19 = 19;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_20 = 20;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_21 = 21;
    public static final int ATTRS_7F0400E7_7F040470_INDEX_22 = 22;
    /**
     * Both slots of the two-entry ATTRS_7F04025C_7F04025D, whose ids 2130969180 and 2130969181 are
     * adjacent.
     */
    public static final int ATTRS_7F04025C_7F04025D_INDEX_0 = 0;
    public static final int ATTRS_7F04025C_7F04025D_INDEX_1 = 1;
    /**
     * Positions for ATTRS_7F040060_7F040061 {2130968672, 2130968673}. The one-entry ATTRS_7F040060
     * holds 2130968672 alone, so its INDEX_0 below reaches the same id as INDEX_0 here, but in a
     * different array.
     */
    public static final int ATTRS_7F040060_7F040061_INDEX_0 = 0;
    public static final int ATTRS_7F040060_7F040061_INDEX_1 = 1;
    public static final int ATTRS_7F040060_INDEX_0 = 0;
    /**
     * Both slots of ATTRS_7F04023F_7F0402A2 {2130969151, 2130969250}.
     */
    public static final int ATTRS_7F04023F_7F0402A2_INDEX_0 = 0;
    public static final int ATTRS_7F04023F_7F0402A2_INDEX_1 = 1;
    /**
     * Positions 0 to 2 into ATTRS_01010109_7F0401ED. Its two ids below 2130706432 (0x7F000000)
     * come before 2130969069 because the array is in ascending order.
     */
    public static final int ATTRS_01010109_7F0401ED_INDEX_0 = 0;
    public static final int ATTRS_01010109_7F0401ED_INDEX_1 = 1;
    public static final int ATTRS_01010109_7F0401ED_INDEX_2 = 2;
    /**
     * Positions 0 to 2 into ATTRS_01010220_7F0403A8. Its first id, 16843296, also appears in
     * ATTRS_010100DA_7F0404A6, but at a different position there.
     */
    public static final int ATTRS_01010220_7F0403A8_INDEX_0 = 0;
    public static final int ATTRS_01010220_7F0403A8_INDEX_1 = 1;
    public static final int ATTRS_01010220_7F0403A8_INDEX_2 = 2;
    /**
     * The 21-entry ATTRS_010100D4_7F0403D2 has named positions 0 to 16, then 19 and 20. Slots 17
     * and 18 hold 2130969494 and 2130969497. That pair is the whole of ATTRS_7F040396_7F040399,
     * and it recurs in many arrays in this class, each time at its own positions.
     */
    public static final int ATTRS_010100D4_7F0403D2_INDEX_0 = 0;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_1 = 1;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_2 = 2;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_3 = 3;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_4 = 4;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_5 = 5;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_6 = 6;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_7 = 7;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_8 = 8;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_9 = 9;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_10 = 10;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_11 = 11;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_12 = 12;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_13 = 13;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_14 = 14;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_15 = 15;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_16 = 16;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_19 = 19;
    public static final int ATTRS_010100D4_7F0403D2_INDEX_20 = 20;
    /**
     * Positions 0 to 2 into ATTRS_7F0400AF_7F0403AC. Its last two ids, 2130969491 and 2130969516,
     * are also in ATTRS_7F0400B0_7F0403AC, but at indices 4 and 6 there rather than 1 and 2. This
     * is why each family may only be used with its own array.
     */
    public static final int ATTRS_7F0400AF_7F0403AC_INDEX_0 = 0;
    public static final int ATTRS_7F0400AF_7F0403AC_INDEX_1 = 1;
    public static final int ATTRS_7F0400AF_7F0403AC_INDEX_2 = 2;
    /**
     * The ten-entry ATTRS_0101020D_7F0404BB has named positions 1 to 4 and 6 to 9. INDEX_1 reaches
     * 2130968913, the first id after the leading 16843277, and INDEX_9 reaches 2130969787, the
     * 0x7F0404BB in the name.
     */
    public static final int ATTRS_0101020D_7F0404BB_INDEX_1 = 1;
    public static final int ATTRS_0101020D_7F0404BB_INDEX_2 = 2;
    public static final int ATTRS_0101020D_7F0404BB_INDEX_3 = 3;
    public static final int ATTRS_0101020D_7F0404BB_INDEX_4 = 4;
    public static final int ATTRS_0101020D_7F0404BB_INDEX_6 = 6;
    public static final int ATTRS_0101020D_7F0404BB_INDEX_7 = 7;
    public static final int ATTRS_0101020D_7F0404BB_INDEX_8 = 8;
    public static final int ATTRS_0101020D_7F0404BB_INDEX_9 = 9;
    /**
     * Positions 0 to 9 into ATTRS_010101B7_7F040245. Its first four ids, 16843191 to 16843194, are
     * also entries 1 to 4 of ATTRS_010100D4_7F0403D2, so 16843191 has index 0 here and index 1
     * there.
     */
    public static final int ATTRS_010101B7_7F040245_INDEX_0 = 0;
    public static final int ATTRS_010101B7_7F040245_INDEX_1 = 1;
    public static final int ATTRS_010101B7_7F040245_INDEX_2 = 2;
    public static final int ATTRS_010101B7_7F040245_INDEX_3 = 3;
    public static final int ATTRS_010101B7_7F040245_INDEX_4 = 4;
    public static final int ATTRS_010101B7_7F040245_INDEX_5 = 5;
    public static final int ATTRS_010101B7_7F040245_INDEX_6 = 6;
    public static final int ATTRS_010101B7_7F040245_INDEX_7 = 7;
    public static final int ATTRS_010101B7_7F040245_INDEX_8 = 8;
    public static final int ATTRS_010101B7_7F040245_INDEX_9 = 9;
    /**
     * ATTRS_7F04008D_7F04049A exists as two arrays told apart by their COUNT suffix, and their
     * positions differ. 2130969754 is INDEX_2 of the three-entry array but INDEX_1 of the
     * two-entry one, because the two-entry array leaves out 2130968744. Use the family whose COUNT
     * matches the array being read.
     */
    public static final int ATTRS_7F04008D_7F04049A_COUNT_3_INDEX_0 = 0;
    public static final int ATTRS_7F04008D_7F04049A_COUNT_3_INDEX_1 = 1;
    public static final int ATTRS_7F04008D_7F04049A_COUNT_3_INDEX_2 = 2;
    public static final int ATTRS_7F04008D_7F04049A_COUNT_2_INDEX_0 = 0;
    public static final int ATTRS_7F04008D_7F04049A_COUNT_2_INDEX_1 = 1;
    /**
     * Both slots of ATTRS_7F040396_7F040399, the pair 2130969494 and 2130969497.
     */
    public static final int ATTRS_7F040396_7F040399_INDEX_0 = 0;
    public static final int ATTRS_7F040396_7F040399_INDEX_1 = 1;
    /**
     * Positions 0 to 2 into ATTRS_010104B6_7F0402A1. It shares its last two ids, 16844159 and
     * 2130969249, with ATTRS_01010034_7F0402A1. Both arrays have three entries, so those shared
     * ids sit at 1 and 2 in each and only INDEX_0 reaches a different id.
     */
    public static final int ATTRS_010104B6_7F0402A1_INDEX_0 = 0;
    public static final int ATTRS_010104B6_7F0402A1_INDEX_1 = 1;
    public static final int ATTRS_010104B6_7F0402A1_INDEX_2 = 2;
    public static final int ATTRS_01010034_7F0402A1_INDEX_0 = 0;
    public static final int ATTRS_01010034_7F0402A1_INDEX_1 = 1;
    public static final int ATTRS_01010034_7F0402A1_INDEX_2 = 2;
    /**
     * Positions 0 to 4 into the five-entry ATTRS_7F0402B5_7F040463, ending at 2130969699
     * (0x7F040463).
     */
    public static final int ATTRS_7F0402B5_7F040463_INDEX_0 = 0;
    public static final int ATTRS_7F0402B5_7F040463_INDEX_1 = 1;
    public static final int ATTRS_7F0402B5_7F040463_INDEX_2 = 2;
    public static final int ATTRS_7F0402B5_7F040463_INDEX_3 = 3;
    public static final int ATTRS_7F0402B5_7F040463_INDEX_4 = 4;
    /**
     * The 35-entry ATTRS_010100B3_7F040478 has named positions 0 to 27 and 30 to 34. Slots 28 and
     * 29 again hold 2130969494 and 2130969497. INDEX_34 reaches 2130969720, which is 0x7F040478
     * from the name.
     */
    public static final int ATTRS_010100B3_7F040478_INDEX_0 = 0;
    public static final int ATTRS_010100B3_7F040478_INDEX_1 = 1;
    public static final int ATTRS_010100B3_7F040478_INDEX_2 = 2;
    public static final int ATTRS_010100B3_7F040478_INDEX_3 = 3;
    public static final int ATTRS_010100B3_7F040478_INDEX_4 = 4;
    public static final int ATTRS_010100B3_7F040478_INDEX_5 = 5;
    public static final int ATTRS_010100B3_7F040478_INDEX_6 = 6;
    public static final int ATTRS_010100B3_7F040478_INDEX_7 = 7;
    public static final int ATTRS_010100B3_7F040478_INDEX_8 = 8;
    public static final int ATTRS_010100B3_7F040478_INDEX_9 = 9;
    public static final int ATTRS_010100B3_7F040478_INDEX_10 = 10;
    public static final int ATTRS_010100B3_7F040478_INDEX_11 = 11;
    public static final int ATTRS_010100B3_7F040478_INDEX_12 = 12;
    public static final int ATTRS_010100B3_7F040478_INDEX_13 = 13;
    public static final int ATTRS_010100B3_7F040478_INDEX_14 = 14;
    public static final int ATTRS_010100B3_7F040478_INDEX_15 = 15;
    public static final int ATTRS_010100B3_7F040478_INDEX_16 = 16;
    public static final int ATTRS_010100B3_7F040478_INDEX_17 = 17;
    public static final int ATTRS_010100B3_7F040478_INDEX_18 = 18;
    public static final int ATTRS_010100B3_7F040478_INDEX_19 = 19;
    public static final int ATTRS_010100B3_7F040478_INDEX_20 = 20;
    public static final int ATTRS_010100B3_7F040478_INDEX_21 = 21;
    public static final int ATTRS_010100B3_7F040478_INDEX_22 = 22;
    public static final int ATTRS_010100B3_7F040478_INDEX_23 = 23;
    public static final int ATTRS_010100B3_7F040478_INDEX_24 = 24;
    public static final int ATTRS_010100B3_7F040478_INDEX_25 = 25;
    public static final int ATTRS_010100B3_7F040478_INDEX_26 = 26;
    public static final int ATTRS_010100B3_7F040478_INDEX_27 = 27;
    public static final int ATTRS_010100B3_7F040478_INDEX_30 = 30;
    public static final int ATTRS_010100B3_7F040478_INDEX_31 = 31;
    public static final int ATTRS_010100B3_7F040478_INDEX_32 = 32;
    public static final int ATTRS_010100B3_7F040478_INDEX_33 = 33;
    public static final int ATTRS_010100B3_7F040478_INDEX_34 = 34;
    /**
     * Single-entry sets take just one position, 0. Their only id is both first and last, so the
     * name gives it once: ATTRS_7F0402DA, ATTRS_7F040225 and ATTRS_7F040067.
     */
    public static final int ATTRS_7F0402DA_INDEX_0 = 0;
    public static final int ATTRS_7F040225_INDEX_0 = 0;
    public static final int ATTRS_7F040067_INDEX_0 = 0;
    /**
     * Positions 0 to 9 into ATTRS_7F040133_7F04013D. Its ids run from 2130968883 to 2130968893 but
     * skip 2130968888, so up to INDEX_4 position n holds 2130968883 + n, and from INDEX_5 on it
     * holds 2130968884 + n (INDEX_5 is 2130968889).
     */
    public static final int ATTRS_7F040133_7F04013D_INDEX_0 = 0;
    public static final int ATTRS_7F040133_7F04013D_INDEX_1 = 1;
    public static final int ATTRS_7F040133_7F04013D_INDEX_2 = 2;
    public static final int ATTRS_7F040133_7F04013D_INDEX_3 = 3;
    public static final int ATTRS_7F040133_7F04013D_INDEX_4 = 4;
    public static final int ATTRS_7F040133_7F04013D_INDEX_5 = 5;
    public static final int ATTRS_7F040133_7F04013D_INDEX_6 = 6;
    public static final int ATTRS_7F040133_7F04013D_INDEX_7 = 7;
    public static final int ATTRS_7F040133_7F04013D_INDEX_8 = 8;
    public static final int ATTRS_7F040133_7F04013D_INDEX_9 = 9;
    /**
     * Positions 0 to 7 into the eight-entry ATTRS_0101011F_7F0402E4. Slot 6, 2130968968, is the
     * same id that makes up the one-entry ATTRS_7F040188.
     */
    public static final int ATTRS_0101011F_7F0402E4_INDEX_0 = 0;
    public static final int ATTRS_0101011F_7F0402E4_INDEX_1 = 1;
    public static final int ATTRS_0101011F_7F0402E4_INDEX_2 = 2;
    public static final int ATTRS_0101011F_7F0402E4_INDEX_3 = 3;
    public static final int ATTRS_0101011F_7F0402E4_INDEX_4 = 4;
    public static final int ATTRS_0101011F_7F0402E4_INDEX_5 = 5;
    public static final int ATTRS_0101011F_7F0402E4_INDEX_6 = 6;
    public static final int ATTRS_0101011F_7F0402E4_INDEX_7 = 7;
    /**
     * Positions 0 to 2 into ATTRS_01010002_0101014F. All three of its ids are below 2130706432, as
     * both ends of its name show.
     */
    public static final int ATTRS_01010002_0101014F_INDEX_0 = 0;
    public static final int ATTRS_01010002_0101014F_INDEX_1 = 1;
    public static final int ATTRS_01010002_0101014F_INDEX_2 = 2;
    /**
     * Positions 0 to 25 into the 26-entry ATTRS_7F0403ED_7F040408. Its ids climb by one from
     * 2130969581 up to 2130969602 at INDEX_21, then skip 2130969603 and 2130969605. So INDEX_22
     * holds 2130969604 and INDEX_23 holds 2130969606.
     */
    public static final int ATTRS_7F0403ED_7F040408_INDEX_0 = 0;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_1 = 1;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_2 = 2;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_3 = 3;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_4 = 4;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_5 = 5;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_6 = 6;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_7 = 7;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_8 = 8;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_9 = 9;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_10 = 10;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_11 = 11;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_12 = 12;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_13 = 13;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_14 = 14;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_15 = 15;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_16 = 16;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_17 = 17;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_18 = 18;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_19 = 19;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_20 = 20;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_21 = 21;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_22 = 22;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_23 = 23;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_24 = 24;
    public static final int ATTRS_7F0403ED_7F040408_INDEX_25 = 25;
    /**
     * The 16-entry ATTRS_01010095_7F040444 has named positions 0 to 10, plus 12 and 14. Slot 11
     * holds 16844165, slot 13 holds 2130969066, and slot 15 holds 2130969668, the 0x7F040444 in
     * the name.
     */
    public static final int ATTRS_01010095_7F040444_INDEX_0 = 0;
    public static final int ATTRS_01010095_7F040444_INDEX_1 = 1;
    public static final int ATTRS_01010095_7F040444_INDEX_2 = 2;
    public static final int ATTRS_01010095_7F040444_INDEX_3 = 3;
    public static final int ATTRS_01010095_7F040444_INDEX_4 = 4;
    public static final int ATTRS_01010095_7F040444_INDEX_5 = 5;
    public static final int ATTRS_01010095_7F040444_INDEX_6 = 6;
    public static final int ATTRS_01010095_7F040444_INDEX_7 = 7;
    public static final int ATTRS_01010095_7F040444_INDEX_8 = 8;
    public static final int ATTRS_01010095_7F040444_INDEX_9 = 9;
    public static final int ATTRS_01010095_7F040444_INDEX_10 = 10;
    public static final int ATTRS_01010095_7F040444_INDEX_12 = 12;
    public static final int ATTRS_01010095_7F040444_INDEX_14 = 14;
    /**
     * The one position of ATTRS_7F04043F, whose only id is 2130969663.
     */
    public static final int ATTRS_7F04043F_INDEX_0 = 0;
    /**
     * The 67-entry ATTRS_0101000E_7F0403E0 is the largest set here with INDEX constants. Its named
     * positions are 0 to 56 and 59 to 66; slots 57 and 58 hold the 2130969494 and 2130969497 pair.
     * Editing the array anywhere before slot 66 moves every later slot, so the whole family must
     * be renumbered with it.
     */
    public static final int ATTRS_0101000E_7F0403E0_INDEX_0 = 0;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_1 = 1;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_2 = 2;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_3 = 3;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_4 = 4;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_5 = 5;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_6 = 6;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_7 = 7;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_8 = 8;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_9 = 9;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_10 = 10;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_11 = 11;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_12 = 12;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_13 = 13;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_14 = 14;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_15 = 15;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_16 = 16;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_17 = 17;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_18 = 18;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_19 = 19;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_20 = 20;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_21 = 21;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_22 = 22;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_23 = 23;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_24 = 24;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_25 = 25;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_26 = 26;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_27 = 27;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_28 = 28;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_29 = 29;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_30 = 30;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_31 = 31;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_32 = 32;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_33 = 33;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_34 = 34;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_35 = 35;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_36 = 36;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_37 = 37;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_38 = 38;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_39 = 39;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_40 = 40;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_41 = 41;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_42 = 42;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_43 = 43;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_44 = 44;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_45 = 45;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_46 = 46;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_47 = 47;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_48 = 48;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_49 = 49;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_50 = 50;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_51 = 51;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_52 = 52;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_53 = 53;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_54 = 54;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_55 = 55;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_56 = 56;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_59 = 59;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_60 = 60;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_61 = 61;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_62 = 62;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_63 = 63;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_64 = 64;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_65 = 65;
    public static final int ATTRS_0101000E_7F0403E0_INDEX_66 = 66;
    /**
     * Positions 0 to 2 into ATTRS_01010034_7F040197 {16842804, 2130968982, 2130968983}.
     */
    public static final int ATTRS_01010034_7F040197_INDEX_0 = 0;
    public static final int ATTRS_01010034_7F040197_INDEX_1 = 1;
    public static final int ATTRS_01010034_7F040197_INDEX_2 = 2;
    /**
     * Both this 29-entry array and the six-entry ATTRS_7F04004B_7F04046F_COUNT_6 run from
     * 2130968651 to 2130969711. The name alone would therefore clash, and the COUNT suffix records
     * the entry count that tells them apart.
     */
    public static final int[] ATTRS_7F04004B_7F04046F_COUNT_29 = new int[]{2130968651, 2130968658, 2130968659, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871, 2130968909, 2130968934, 2130968935, 2130968968, 2130969079, 2130969086, 2130969092, 2130969093, 2130969097, 2130969117, 2130969140, 2130969268, 2130969375, 2130969428, 2130969447, 2130969448, 2130969561, 2130969565, 2130969698, 2130969711};
    /**
     * A one-entry set is named by its single id. 16842931 here is also the first id of
     * ATTRS_010100B3_7F040297, ATTRS_010100B3_7F040478 and ATTRS_010100B3_01010181.
     */
    public static final int[] ATTRS_010100B3 = new int[]{16842931};
    /**
     * Holds 16843071 alone, which is also the first id of ATTRS_0101013F_7F04012E.
     */
    public static final int[] ATTRS_0101013F = new int[]{16843071};
    /**
     * The empty set. A zero-length array has no index a caller can read, and with no elements
     * there is nothing in it to change, so one shared instance serves every user.
     */
    public static final int[] NO_ATTRS = new int[0];
    /**
     * Five of these six ids also appear in the 29-entry array with the same end ids. 2130968803 is
     * the one that does not, and it sits at index 2 here.
     */
    public static final int[] ATTRS_7F04004B_7F04046F_COUNT_6 = new int[]{2130968651, 2130968658, 2130968803, 2130969079, 2130969565, 2130969711};
    public static final int[] ATTRS_7F0401A2_7F040223 = new int[]{2130968994, 2130969123};
    /**
     * Its first id, 16842994 (0x010100F2), is also the middle entry of ATTRS_010100D0_0101014F.
     */
    public static final int[] ATTRS_010100F2_7F0403A9 = new int[]{16842994, 2130968712, 2130968713, 2130969256, 2130969257, 2130969371, 2130969509, 2130969513};
    /**
     * The same six ids as ATTRS_0101011C_0101030D_COPY, but a separate array object. Comparing the
     * two with == gives false, and a write into one leaves the other unchanged.
     */
    public static final int[] ATTRS_0101011C_0101030D = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] ATTRS_010100D0_01010199 = new int[]{16842960, 16843161};
    public static final int[] ATTRS_01010199_0101044B = new int[]{16843161, 16843849, 16843850, 16843851};
    /**
     * The array indexed by the ATTRS_010100D4_7F0403CF_INDEX_0 to _7 family. Its first three ids
     * are below 2130706432 and its last five are above it. Any change to its order or length must
     * be matched in that family.
     */
    public static final int[] ATTRS_010100D4_7F0403CF = new int[]{16842964, 16843919, 16844096, 2130968968, 2130968995, 2130969246, 2130969247, 2130969551};
    public static final int[] ATTRS_7F0403C9_7F0403CD = new int[]{2130969545, 2130969546, 2130969548, 2130969549};
    /**
     * The array read by the ATTRS_7F04029A_7F04029C index family.
     */
    public static final int[] ATTRS_7F04029A_7F04029C = new int[]{2130969242, 2130969243, 2130969244};
    public static final int[] ATTRS_01010119_7F040461 = new int[]{16843033, 2130969536, 2130969696, 2130969697};
    public static final int[] ATTRS_01010142_7F04045E = new int[]{16843074, 2130969692, 2130969693, 2130969694};
    public static final int[] ATTRS_01010034_01010393 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    /**
     * Starts with the same 16842804 as ATTRS_01010034_01010393 and three other sets, but ends at
     * 2130969668. The last id, not the first, tells these sets apart by name.
     */
    public static final int[] ATTRS_01010034_7F040444 = new int[]{16842804, 2130968645, 2130968646, 2130968647, 2130968648, 2130968649, 2130968947, 2130968948, 2130968949, 2130968950, 2130968952, 2130968953, 2130968954, 2130968955, 2130968972, 2130969026, 2130969057, 2130969066, 2130969167, 2130969249, 2130969613, 2130969668};
    public static final int[] ATTRS_01010057_7F0404B8 = new int[]{16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968615, 2130968621, 2130968622, 2130968623, 2130968624, 2130968644, 2130968687, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968715, 2130968716, 2130968750, 2130968760, 2130968816, 2130968817, 2130968818, 2130968820, 2130968821, 2130968822, 2130968823, 2130968840, 2130968842, 2130968853, 2130968881, 2130968925, 2130968930, 2130968931, 2130968937, 2130968942, 2130968959, 2130968960, 2130968964, 2130968965, 2130968967, 2130969092, 2130969111, 2130969252, 2130969253, 2130969254, 2130969255, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969403, 2130969404, 2130969405, 2130969427, 2130969429, 2130969455, 2130969457, 2130969458, 2130969459, 2130969482, 2130969487, 2130969489, 2130969490, 2130969524, 2130969525, 2130969577, 2130969636, 2130969638, 2130969639, 2130969640, 2130969642, 2130969643, 2130969644, 2130969645, 2130969656, 2130969657, 2130969713, 2130969714, 2130969716, 2130969717, 2130969760, 2130969775, 2130969776, 2130969777, 2130969778, 2130969779, 2130969780, 2130969781, 2130969782, 2130969783, 2130969784};
    public static final int[] ATTRS_7F04004C_7F04049F = new int[]{2130968652, 2130968662, 2130968663, 2130968665, 2130968666, 2130968667, 2130969094, 2130969095, 2130969318, 2130969382, 2130969758, 2130969759};
    public static final int[] ATTRS_01010139_7F040482 = new int[]{16843065, 2130969084, 2130969118, 2130969332, 2130969501, 2130969503, 2130969725, 2130969728, 2130969730};
    public static final int[] ATTRS_7F040054_7F040337 = new int[]{2130968660, 2130968968, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016, 2130969087, 2130969374, 2130969396, 2130969398, 2130969399};
    public static final int[] ATTRS_01010140_7F04022E = new int[]{16843072, 2130969134};
    /**
     * The array read by the ATTRS_0101011F_7F040399 index family. Its trailing 2130969494 and
     * 2130969497 sit at slots 20 and 21.
     */
    public static final int[] ATTRS_0101011F_7F040399 = new int[]{16843039, 16843040, 16843840, 2130968660, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968680, 2130968681, 2130968682, 2130969073, 2130969275, 2130969276, 2130969277, 2130969396, 2130969398, 2130969399, 2130969402, 2130969494, 2130969497};
    public static final int[] ATTRS_7F040034 = new int[]{2130968628};
    public static final int[] ATTRS_0101013F_7F04012E = new int[]{16843071, 16843072, 2130968726, 2130968727, 2130968728, 2130968730, 2130968731, 2130968732, 2130968872, 2130968873, 2130968875, 2130968876, 2130968878};
    /**
     * The 42-entry array behind the ATTRS_01010034_7F040449 index family. Its first seven ids are
     * below 2130706432, and entry 7, 2130968753, is the first id above it.
     */
    public static final int[] ATTRS_01010034_7F040449 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968753, 2130968754, 2130968758, 2130968759, 2130968761, 2130968762, 2130968763, 2130968765, 2130968766, 2130968767, 2130968768, 2130968769, 2130968770, 2130968771, 2130968776, 2130968777, 2130968778, 2130968780, 2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968802, 2130968984, 2130969085, 2130969098, 2130969103, 2130969470, 2130969494, 2130969497, 2130969505, 2130969658, 2130969673};
    public static final int[] ATTRS_7F0400B0_7F0403AC = new int[]{2130968752, 2130968772, 2130968773, 2130968774, 2130969491, 2130969514, 2130969516};
    public static final int[] ATTRS_7F04021F_7F040222 = new int[]{2130969119, 2130969121, 2130969122};
    /**
     * Array for the ATTRS_7F0400D8_7F0400DB family. Because the array is in ascending order,
     * 2130968792 at INDEX_0 is always the smaller id.
     */
    public static final int[] ATTRS_7F0400D8_7F0400DB = new int[]{2130968792, 2130968795};
    public static final int[] ATTRS_7F0400D9_7F040394 = new int[]{2130968793, 2130969306, 2130969492};
    /**
     * The 23 ids read by the ATTRS_7F0400E7_7F040470 family.
     */
    public static final int[] ATTRS_7F0400E7_7F040470 = new int[]{2130968807, 2130968808, 2130968809, 2130968879, 2130968997, 2130968998, 2130968999, 2130969000, 2130969001, 2130969002, 2130969003, 2130969004, 2130969011, 2130969068, 2130969322, 2130969477, 2130969479, 2130969552, 2130969698, 2130969700, 2130969701, 2130969708, 2130969712};
    public static final int[] ATTRS_7F04025C_7F04025D = new int[]{2130969180, 2130969181};
    /**
     * Shares its first id, 16843173, with ATTRS_010101A5_01010514, but ends at 2130969163, so the
     * two names differ only in their second part.
     */
    public static final int[] ATTRS_010101A5_7F04024B = new int[]{16843173, 16843551, 16844359, 2130968629, 2130969163};
    public static final int[] ATTRS_01010107_7F04008E = new int[]{16843015, 2130968710, 2130968717, 2130968718};
    public static final int[] ATTRS_010100C4_7F0404A5 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968634, 2130968635, 2130968669, 2130968670, 2130968671, 2130968745, 2130968861, 2130968862, 2130968946, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969075, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969240, 2130969245, 2130969365, 2130969366, 2130969411, 2130969419, 2130969425, 2130969449, 2130969450, 2130969451, 2130969733, 2130969735, 2130969737, 2130969765};
    public static final int[] ATTRS_010100C4_7F04029D = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968669, 2130968670, 2130968671, 2130968745, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968858, 2130968861, 2130968862, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969075, 2130969174, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969240, 2130969241, 2130969245};
    public static final int[] ATTRS_7F040120_7F040350 = new int[]{2130968864, 2130969424};
    public static final int[] ATTRS_010100C4_7F040489 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968634, 2130968635, 2130968669, 2130968670, 2130968671, 2130968745, 2130968857, 2130968861, 2130968862, 2130968924, 2130968946, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969075, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969224, 2130969225, 2130969226, 2130969227, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969240, 2130969245, 2130969365, 2130969366, 2130969411, 2130969419, 2130969425, 2130969451, 2130969735, 2130969737};
    public static final int[] ATTRS_7F04024A_7F0403CE = new int[]{2130969162, 2130969550};
    public static final int[] ATTRS_010100B3_7F040297 = new int[]{16842931, 2130969177, 2130969178, 2130969179, 2130969228, 2130969238, 2130969239};
    public static final int[] ATTRS_7F040042_7F0402F1 = new int[]{2130968642, 2130968903, 2130968904, 2130968905, 2130968906, 2130968907, 2130968908, 2130968910, 2130968911, 2130968912, 2130969329};
    public static final int[] ATTRS_7F040040_7F040450 = new int[]{2130968640, 2130968641, 2130968668, 2130968815, 2130968951, 2130969072, 2130969523, 2130969680};
    public static final int[] ATTRS_7F040188 = new int[]{2130968968};
    public static final int[] ATTRS_7F0400E6_7F0403A6 = new int[]{2130968806, 2130968968, 2130969005, 2130969085, 2130969505, 2130969510};
    public static final int[] ATTRS_7F040060_7F040061 = new int[]{2130968672, 2130968673};
    public static final int[] ATTRS_0101000E_7F040499 = new int[]{16842766, 2130968660, 2130968661, 2130968686, 2130968968, 2130968984, 2130969017, 2130969018, 2130969085, 2130969096, 2130969321, 2130969445, 2130969470, 2130969494, 2130969497, 2130969505, 2130969753};
    /**
     * One-entry companion of ATTRS_7F040060_7F040061, holding that array's first id only.
     */
    public static final int[] ATTRS_7F040060 = new int[]{2130968672};
    public static final int[] ATTRS_7F04023F_7F0402A2 = new int[]{2130969151, 2130969250};
    public static final int[] ATTRS_7F0401E2_7F0401E8 = new int[]{2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064};
    public static final int[] ATTRS_01010532_7F04048E = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969056, 2130969065, 2130969066, 2130969067, 2130969742};
    public static final int[] ATTRS_01010109_7F0401ED = new int[]{16843017, 16843264, 2130969069};
    /**
     * ATTRS_01010003_010100D1 has two arrays: this one lists three ids, while the COUNT_2 array
     * leaves out the middle 16842960 but keeps the same ends.
     */
    public static final int[] ATTRS_01010003_010100D1_COUNT_3 = new int[]{16842755, 16842960, 16842961};
    public static final int[] ATTRS_01010003_010100D1_COUNT_2 = new int[]{16842755, 16842961};
    public static final int[] ATTRS_0101019D_01010513 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] ATTRS_010101A5_01010514 = new int[]{16843173, 16844052};
    public static final int[] ATTRS_7F040037_7F0404A7 = new int[]{2130968631, 2130968683, 2130968704, 2130968880, 2130968900, 2130969112, 2130969113, 2130969114, 2130969115, 2130969394, 2130969472, 2130969473, 2130969474, 2130969767};
    /**
     * These seven ids are entries 13 to 19 of ATTRS_0101011F_7F040399, in the same order. An index
     * from one array therefore maps to the other by adding or subtracting 13.
     */
    public static final int[] ATTRS_7F0402BB_7F04033A = new int[]{2130969275, 2130969276, 2130969277, 2130969396, 2130969398, 2130969399, 2130969402};
    public static final int[] ATTRS_0101031F_7F040489 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968902, 2130969071, 2130969365, 2130969367, 2130969733, 2130969735, 2130969737};
    /**
     * Shares its first 16 ids with ATTRS_0101031F_7F0404AC. The two differ only in their last
     * five: 2130969769 to 2130969773 here, and 2130969768 to 2130969772 there. So the same tail id
     * sits one slot lower in this array, for example 2130969769 is entry 16 here but entry 17
     * there.
     */
    public static final int[] ATTRS_0101031F_7F0404AD = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968902, 2130969071, 2130969365, 2130969367, 2130969735, 2130969737, 2130969769, 2130969770, 2130969771, 2130969772, 2130969773};
    public static final int[] ATTRS_7F040146_7F040487 = new int[]{2130968902, 2130968946, 2130969071, 2130969160, 2130969367, 2130969411, 2130969413, 2130969414, 2130969415, 2130969416, 2130969517, 2130969735};
    public static final int[] ATTRS_0101031F_7F0404AC = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968902, 2130969071, 2130969365, 2130969367, 2130969735, 2130969737, 2130969768, 2130969769, 2130969770, 2130969771, 2130969772};
    public static final int[] ATTRS_7F0401EF_7F0404A4 = new int[]{2130969071, 2130969367, 2130969368, 2130969369, 2130969384, 2130969386, 2130969387, 2130969739, 2130969740, 2130969741, 2130969762, 2130969763, 2130969764};
    public static final int[] ATTRS_010100C4_7F0402F7 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968669, 2130968670, 2130968671, 2130968745, 2130968861, 2130968862, 2130969075, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969240, 2130969245, 2130969319, 2130969324, 2130969331, 2130969335};
    public static final int[] ATTRS_010100AF_7F0403A0 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968935, 2130968940, 2130969326, 2130969504};
    public static final int[] ATTRS_010100B3_01010181 = new int[]{16842931, 16842996, 16842997, 16843137};
    public static final int[] ATTRS_7F04021C_7F040220 = new int[]{2130969116, 2130969120};
    public static final int[] ATTRS_010102AC_010102AD = new int[]{16843436, 16843437};
    public static final int[] ATTRS_7F04004D_7F040050 = new int[]{2130968653, 2130968654, 2130968655, 2130968656};
    public static final int[] ATTRS_7F0402BE_7F0402C3 = new int[]{2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283};
    public static final int[] ATTRS_01010220_7F0403A8 = new int[]{16843296, 2130969511, 2130969512};
    public static final int[] ATTRS_010100D4_7F0403D2 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968660, 2130968661, 2130968888, 2130968968, 2130969097, 2130969099, 2130969100, 2130969101, 2130969104, 2130969105, 2130969470, 2130969494, 2130969497, 2130969553, 2130969554};
    public static final int[] ATTRS_7F0400AF_7F0403AC = new int[]{2130968751, 2130969491, 2130969516};
    public static final int[] ATTRS_0101020D_7F0404BB = new int[]{16843277, 2130968913, 2130968914, 2130968915, 2130968916, 2130969381, 2130969456, 2130969785, 2130969786, 2130969787};
    public static final int[] ATTRS_010101B7_7F040245 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969132, 2130969144, 2130969145, 2130969152, 2130969153, 2130969157};
    public static final int[] ATTRS_010101E5_7F0403D2 = new int[]{16843237, 2130968729, 2130968753, 2130968755, 2130968756, 2130968757, 2130968758, 2130969470, 2130969494, 2130969497, 2130969547, 2130969553, 2130969554};
    /**
     * Three-entry variant read by the COUNT_3 index family; 2130968744 at index 1 is the id the
     * COUNT_2 array leaves out.
     */
    public static final int[] ATTRS_7F04008D_7F04049A_COUNT_3 = new int[]{2130968717, 2130968744, 2130969754};
    public static final int[] ATTRS_7F040168_7F040250 = new int[]{2130968936, 2130968938, 2130968939, 2130968941, 2130969168};
    /**
     * Two-entry variant read by the COUNT_2 index family. Its last id, 2130969754, is also the
     * only entry of ATTRS_7F04049A.
     */
    public static final int[] ATTRS_7F04008D_7F04049A_COUNT_2 = new int[]{2130968717, 2130969754};
    /**
     * The 2130969494 and 2130969497 pair on its own. The same pair sits at different slots inside
     * many larger arrays in this class.
     */
    public static final int[] ATTRS_7F040396_7F040399 = new int[]{2130969494, 2130969497};
    /**
     * Differs from ATTRS_01010034_7F0402A1 only in its first id, 16843958 against 16842804.
     */
    public static final int[] ATTRS_010104B6_7F0402A1 = new int[]{16843958, 16844159, 2130969249};
    public static final int[] ATTRS_01010034_7F0402A1 = new int[]{16842804, 16844159, 2130969249};
    public static final int[] ATTRS_7F0400DA_7F040249 = new int[]{2130968794, 2130969161};
    public static final int[] ATTRS_7F0402B5_7F040463 = new int[]{2130969269, 2130969271, 2130969374, 2130969562, 2130969699};
    public static final int[] ATTRS_0101000E_010101E0 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] ATTRS_01010002_7F040477 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968630, 2130968865, 2130969104, 2130969105, 2130969383, 2130969502, 2130969719};
    public static final int[] ATTRS_010100AE_7F0403D3 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969444, 2130969555};
    public static final int[] ATTRS_7F0402F8_7F0402FD = new int[]{2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341};
    public static final int[] ATTRS_7F04003A_7F040487 = new int[]{2130968634, 2130968635, 2130968946, 2130969364, 2130969366, 2130969411, 2130969449, 2130969450, 2130969451, 2130969735};
    public static final int[] ATTRS_7F040329_7F04032C = new int[]{2130969385, 2130969388};
    public static final int[] ATTRS_7F04003E_7F0403A2 = new int[]{2130968638, 2130968901, 2130969174, 2130969342, 2130969365, 2130969506};
    public static final int[] ATTRS_7F040155_7F040257 = new int[]{2130968917, 2130969175};
    public static final int[] ATTRS_7F04040A_7F04040C = new int[]{2130969610, 2130969611, 2130969612};
    public static final int[] ATTRS_01010155_7F040396 = new int[]{16843093, 16843097, 16843173, 2130969274, 2130969494};
    public static final int[] ATTRS_7F040054_7F0402EF = new int[]{2130968660, 2130968968, 2130969130, 2130969131, 2130969136, 2130969137, 2130969141, 2130969142, 2130969143, 2130969155, 2130969156, 2130969157, 2130969166, 2130969327};
    public static final int[] ATTRS_7F0401F6_7F04033A = new int[]{2130969078, 2130969139, 2130969328, 2130969396, 2130969402};
    public static final int[] ATTRS_010100B3_7F040478 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968689, 2130968938, 2130968939, 2130968957, 2130968968, 2130969078, 2130969131, 2130969133, 2130969135, 2130969136, 2130969137, 2130969138, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969154, 2130969157, 2130969158, 2130969327, 2130969494, 2130969497, 2130969556, 2130969557, 2130969558, 2130969559, 2130969720};
    public static final int[] ATTRS_7F0400D7_7F040409 = new int[]{2130968791, 2130969609};
    public static final int[] ATTRS_7F040043_7F04047B = new int[]{2130968643, 2130968943, 2130968944, 2130968945, 2130969248, 2130969315, 2130969323, 2130969370, 2130969379, 2130969390, 2130969471, 2130969531, 2130969532, 2130969533, 2130969534, 2130969535, 2130969721, 2130969722, 2130969723};
    public static final int[] ATTRS_01010176_7F040331 = new int[]{16843126, 16843465, 2130969393};
    public static final int[] ATTRS_7F0403C8 = new int[]{2130969544};
    public static final int[] ATTRS_010100DC_7F0404A5 = new int[]{16842972, 16843551, 2130969216, 2130969365, 2130969765};
    /**
     * Holds 2130969306, the middle entry of ATTRS_7F0400D9_7F040394.
     */
    public static final int[] ATTRS_7F0402DA = new int[]{2130969306};
    public static final int[] ATTRS_7F0402F5_7F04049D = new int[]{2130969333, 2130969757};
    public static final int[] ATTRS_7F040333_7F040339 = new int[]{2130969395, 2130969401};
    public static final int[] ATTRS_010100C4_7F0403C1 = new int[]{16842948, 16842987, 16842993, 2130969019, 2130969020, 2130969021, 2130969022, 2130969023, 2130969176, 2130969469, 2130969522, 2130969537};
    public static final int[] ATTRS_7F040225 = new int[]{2130969125};
    public static final int[] ATTRS_7F040067 = new int[]{2130968679};
    public static final int[] ATTRS_010100DA_7F0404A6 = new int[]{16842970, 16843039, 16843296, 16843364, 2130968796, 2130968856, 2130968918, 2130969074, 2130969106, 2130969173, 2130969452, 2130969453, 2130969480, 2130969481, 2130969560, 2130969569, 2130969766};
    /**
     * The ten ids read by the ATTRS_7F040133_7F04013D family. 2130968888 is not among them; it
     * appears instead at index 8 of ATTRS_010100D4_7F0403D2.
     */
    public static final int[] ATTRS_7F040133_7F04013D = new int[]{2130968883, 2130968884, 2130968885, 2130968886, 2130968887, 2130968889, 2130968890, 2130968891, 2130968892, 2130968893};
    public static final int[] ATTRS_7F040128_7F0403D2 = new int[]{2130968872, 2130968873, 2130968874, 2130968875, 2130968876, 2130968877, 2130968878, 2130969494, 2130969497, 2130969553, 2130969554};
    public static final int[] ATTRS_0101000E_7F040481 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969076, 2130969077, 2130969164, 2130969165, 2130969681, 2130969682, 2130969683, 2130969684, 2130969685, 2130969689, 2130969690, 2130969691, 2130969695, 2130969725, 2130969726, 2130969727, 2130969729};
    public static final int[] ATTRS_7F0403AF_7F0403B1 = new int[]{2130969519, 2130969520, 2130969521};
    public static final int[] ATTRS_0101011F_7F0402E4 = new int[]{16843039, 2130968612, 2130968636, 2130968657, 2130968660, 2130968661, 2130968968, 2130969316};
    public static final int[] ATTRS_010100B2_7F040354 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969428};
    public static final int[] ATTRS_010100D0_7F04011F = new int[]{16842960, 2130968863};
    /**
     * Same contents as ATTRS_0101011C_0101030D, but held as a separate array, so each one can be
     * read or changed without affecting the other.
     */
    public static final int[] ATTRS_0101011C_0101030D_COPY = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * Holds 16843161. That id is the last entry of ATTRS_010100D0_01010199 and the first of
     * ATTRS_01010199_0101044B.
     */
    public static final int[] ATTRS_01010199 = new int[]{16843161};
    public static final int[] ATTRS_7F040157 = new int[]{2130968919};
    public static final int[] ATTRS_01010124_7F040484 = new int[]{16843044, 16843045, 16843074, 2130969508, 2130969530, 2130969573, 2130969574, 2130969578, 2130969686, 2130969687, 2130969688, 2130969724, 2130969731, 2130969732};
    public static final int[] ATTRS_7F04049A = new int[]{2130969754};
    public static final int[] ATTRS_01010002_0101014F = new int[]{16842754, 16842994, 16843087};
    /**
     * The 26 ids read by the ATTRS_7F0403ED_7F040408 family, in ascending order, with two gaps in
     * the run.
     */
    public static final int[] ATTRS_7F0403ED_7F040408 = new int[]{2130969581, 2130969582, 2130969583, 2130969584, 2130969585, 2130969586, 2130969587, 2130969588, 2130969589, 2130969590, 2130969591, 2130969592, 2130969593, 2130969594, 2130969595, 2130969596, 2130969597, 2130969598, 2130969599, 2130969600, 2130969601, 2130969602, 2130969604, 2130969606, 2130969607, 2130969608};
    public static final int[] ATTRS_01010095_7F040444 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969057, 2130969066, 2130969613, 2130969668};
    public static final int[] ATTRS_7F04043F = new int[]{2130969663};
    /**
     * The 67-entry array behind the ATTRS_0101000E_7F0403E0 family. Its first seven ids are below
     * 2130706432, so the first id above it, 2130968693, is at INDEX_7.
     */
    public static final int[] ATTRS_0101000E_7F0403E0 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 2130968703, 2130968894, 2130968895, 2130968896, 2130968897, 2130968898, 2130968899, 2130968976, 2130968977, 2130968978, 2130968979, 2130968980, 2130968981, 2130968987, 2130968988, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993, 2130968996, 2130969080, 2130969081, 2130969082, 2130969083, 2130969088, 2130969089, 2130969090, 2130969091, 2130969406, 2130969407, 2130969408, 2130969409, 2130969410, 2130969421, 2130969422, 2130969423, 2130969441, 2130969442, 2130969443, 2130969494, 2130969497, 2130969539, 2130969540, 2130969541, 2130969542, 2130969543, 2130969566, 2130969567, 2130969568};
    public static final int[] ATTRS_01010034_7F040197 = new int[]{16842804, 2130968982, 2130968983};
    public static final int[] ATTRS_010100AF_7F04046E = new int[]{16842927, 16843072, 2130968711, 2130968804, 2130968805, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871, 2130969268, 2130969270, 2130969317, 2130969327, 2130969372, 2130969373, 2130969428, 2130969561, 2130969563, 2130969564, 2130969698, 2130969702, 2130969703, 2130969704, 2130969705, 2130969706, 2130969707, 2130969709, 2130969710};
    public static final int[] ATTRS_01010034_7F040054 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968660};
    public static final int[] ATTRS_01010320_7F040485 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969733};
    public static final int[] ATTRS_010100D0_7F040488 = new int[]{16842960, 2130968650, 2130968859, 2130968860, 2130968962, 2130969175, 2130969362, 2130969411, 2130969538, 2130969734, 2130969736};
    public static final int[] ATTRS_7F04011F_7F04037C = new int[]{2130968863, 2130969465, 2130969466, 2130969467, 2130969468};
    public static final int[] ATTRS_01010000_7F04044E = new int[]{16842752, 16842970, 2130969397, 2130969400, 2130969678};
    public static final int[] ATTRS_010100D4_7F040055 = new int[]{16842964, 2130968660, 2130968661};
    /**
     * Holds 16842948. That id is the first entry of five longer arrays whose names also start with
     * 010100C4, each ending at a different id.
     */
    public static final int[] ATTRS_010100C4 = new int[]{16842948};
    /**
     * Its middle id, 16842994, is also the first of ATTRS_010100F2_7F0403A9. Its last, 16842995,
     * is one greater, and both lie below 2130706432, as the name's ends show.
     */
    public static final int[] ATTRS_010100D0_0101014F = new int[]{16842960, 16842994, 16842995};
}
