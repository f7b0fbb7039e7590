/*
 * Maps 545 names to distinct int values that run without gaps from 0x7f020000 to 0x7f020220, one
 * value per declaration in source order. Nothing is computed at run time: each field is a static
 * final int set from a literal, which makes it a compile-time constant that the Java compiler
 * copies into every class that reads it. The fields share no mutable state and need no call order;
 * callers read DrawableIds.name wherever an int of this kind is needed.
 */
package com.solnora;

/**
 * Declared final with only static fields and no methods, so it works purely as a namespace, and no
 * subclass can declare a field that hides one of these names. Since every field is a constant
 * variable, a changed value here reaches other classes only once they are recompiled, because
 * their class files hold the old number inlined.
 */
public final class DrawableIds {
    /**
     * Fixes the base of the sequence: every constant equals 0x7f020000 plus its zero-based
     * position in this list. For example btn_01 is at position 37, which is 0x25, so btn_01 holds
     * 0x7f020025; the final entry, yeqian_zimu, is at position 544, which is 0x220, giving
     * 0x7f020220.
     */
    public static final int add_contact_icon_selector = 0x7f020000;
    /**
     * The three attachment_default_ constants take 0x7f020001 to 0x7f020003 in turn. Values are
     * literals, not derived from names or lines, so inserting a new line here would shift nothing
     * below it; the new entry needs its own unused value, and keeping the run gap-free means
     * renumbering every later literal by hand.
     */
    public static final int attachment_default_pic = 0x7f020001;
    public static final int attachment_default_play = 0x7f020002;
    public static final int attachment_default_play_min = 0x7f020003;
    public static final int bar_bottom_bottom_bg = 0x7f020004;
    public static final int bar_bottom_top_bg = 0x7f020005;
    /**
     * The bg prefix group runs from bg at 0x7f020006 to bg_watermark at 0x7f020020, 27 consecutive
     * values. Groups that share a prefix are contiguous only because their lines are adjacent;
     * nothing in the language enforces it, so a range test such as value >= bg && value <=
     * bg_watermark stays valid only while no unrelated entry is placed inside the group.
     */
    public static final int bg = 0x7f020006;
    public static final int bg_bar_bottom = 0x7f020007;
    public static final int bg_bar_top = 0x7f020008;
    public static final int bg_bottom_bar = 0x7f020009;
    public static final int bg_btn_tab = 0x7f02000a;
    public static final int bg_contact_shading = 0x7f02000b;
    public static final int bg_edit_head = 0x7f02000c;
    public static final int bg_expression = 0x7f02000d;
    public static final int bg_fastsearch = 0x7f02000e;
    public static final int bg_fastsearch_shang = 0x7f02000f;
    public static final int bg_fastsearch_xia = 0x7f020010;
    public static final int bg_fastsearchbackcolor = 0x7f020011;
    public static final int bg_inputbox = 0x7f020012;
    public static final int bg_line_vcard = 0x7f020013;
    public static final int bg_list_button_on = 0x7f020014;
    public static final int bg_mms_bg = 0x7f020015;
    public static final int bg_mms_default_pic = 0x7f020016;
    public static final int bg_mms_default_play = 0x7f020017;
    public static final int bg_mms_default_sound = 0x7f020018;
    public static final int bg_mms_line = 0x7f020019;
    public static final int bg_photo_view = 0x7f02001a;
    public static final int bg_s = 0x7f02001b;
    public static final int bg_search_bg = 0x7f02001c;
    public static final int bg_slide_line = 0x7f02001d;
    public static final int bg_tishi = 0x7f02001e;
    public static final int bg_top_bar = 0x7f02001f;
    public static final int bg_watermark = 0x7f020020;
    public static final int biaoqing_bg = 0x7f020021;
    public static final int blesssms_list_button_on = 0x7f020022;
    public static final int bottom_bar = 0x7f020023;
    public static final int bottom_bar_bg = 0x7f020024;
    /**
     * btn_01 and btn_02 differ by exactly one (0x7f020025 and 0x7f020026). Because each field is a
     * constant variable it may serve as a case label in a switch; two constants sharing one value
     * would make such a switch fail to compile with a duplicate label, which is one more reason
     * every new value must be unused.
     */
    public static final int btn_01 = 0x7f020025;
    public static final int btn_02 = 0x7f020026;
    public static final int btn_add_selector = 0x7f020027;
    public static final int btn_bottom = 0x7f020028;
    public static final int btn_bottom_login = 0x7f020029;
    public static final int btn_bottom_resend = 0x7f02002a;
    public static final int btn_circle = 0x7f02002b;
    /**
     * The btn_circle family spans six consecutive values, 0x7f02002b for btn_circle through
     * 0x7f020030 for btn_circle_selected, with the disable, disable_focused, normal and pressed
     * variants between them in that line order.
     */
    public static final int btn_circle_disable = 0x7f02002c;
    public static final int btn_circle_disable_focused = 0x7f02002d;
    public static final int btn_circle_normal = 0x7f02002e;
    public static final int btn_circle_pressed = 0x7f02002f;
    public static final int btn_circle_selected = 0x7f020030;
    public static final int btn_goodfriend = 0x7f020031;
    public static final int btn_goodfriend_on = 0x7f020032;
    public static final int btn_kenengrenshi = 0x7f020033;
    public static final int btn_kenengrenshi_on = 0x7f020034;
    public static final int btn_less_selector = 0x7f020035;
    public static final int btn_more_selector = 0x7f020036;
    public static final int btn_remove_selector = 0x7f020037;
    /**
     * Where a name and its _on partner sit on adjacent lines, as btn_return (0x7f020038) and
     * btn_return_on (0x7f020039) do, the partner is one higher; this holds only for adjacent
     * pairs, and contact_list_selected further down is a case where it does not.
     */
    public static final int btn_return = 0x7f020038;
    public static final int btn_return_on = 0x7f020039;
    public static final int btn_send = 0x7f02003a;
    public static final int btn_send_on = 0x7f02003b;
    /**
     * The button_ group fills 26 slots from button_blue at 0x7f02003c to button_voice_on at
     * 0x7f020055, ascending by one per line.
     */
    public static final int button_blue = 0x7f02003c;
    public static final int button_blue_on = 0x7f02003d;
    public static final int button_gray = 0x7f02003e;
    public static final int button_gray_initial = 0x7f02003f;
    public static final int button_gray_on = 0x7f020040;
    public static final int button_graywhite_meren = 0x7f020041;
    public static final int button_graywhite_on = 0x7f020042;
    public static final int button_green = 0x7f020043;
    public static final int button_green_on = 0x7f020044;
    public static final int button_long = 0x7f020045;
    public static final int button_long_green = 0x7f020046;
    public static final int button_long_green_on = 0x7f020047;
    public static final int button_long_hui = 0x7f020048;
    public static final int button_long_on = 0x7f020049;
    public static final int button_longed_hui = 0x7f02004a;
    public static final int button_red = 0x7f02004b;
    public static final int button_red_on = 0x7f02004c;
    public static final int button_right = 0x7f02004d;
    public static final int button_right_on = 0x7f02004e;
    public static final int button_send_hui = 0x7f02004f;
    /**
     * button_status_left_bg and its _on form the pair 0x7f020050/0x7f020051, and the right pair
     * follows directly at 0x7f020052/0x7f020053.
     */
    public static final int button_status_left_bg = 0x7f020050;
    public static final int button_status_left_bg_on = 0x7f020051;
    public static final int button_status_right_bg = 0x7f020052;
    public static final int button_status_right_bg_on = 0x7f020053;
    public static final int button_voice = 0x7f020054;
    public static final int button_voice_on = 0x7f020055;
    public static final int cancle_button = 0x7f020056;
    public static final int caontactcart_phone_userhelp = 0x7f020057;
    public static final int card_line = 0x7f020058;
    public static final int chat_bg = 0x7f020059;
    public static final int chat_bg_more = 0x7f02005a;
    public static final int chat_bg_play_time = 0x7f02005b;
    public static final int chat_bg_shading = 0x7f02005c;
    public static final int chat_bubble_property_transparent = 0x7f02005d;
    /**
     * The chat_bubble_receive variants occupy five consecutive values: chat_bubble_receive
     * 0x7f02005e, its _on 0x7f02005f, _picture 0x7f020060, _transparent 0x7f020061 and
     * _transparent_on 0x7f020062.
     */
    public static final int chat_bubble_receive = 0x7f02005e;
    public static final int chat_bubble_receive_on = 0x7f02005f;
    public static final int chat_bubble_receive_picture = 0x7f020060;
    public static final int chat_bubble_receive_transparent = 0x7f020061;
    public static final int chat_bubble_receive_transparent_on = 0x7f020062;
    /**
     * The send variants follow in colour pairs, each _on one above its base: blue
     * 0x7f020063/0x7f020064, green 0x7f020065/0x7f020066, then _picture alone at 0x7f020067,
     * transparent 0x7f020068/0x7f020069 and yellow 0x7f02006a/0x7f02006b.
     */
    public static final int chat_bubble_send_blue = 0x7f020063;
    public static final int chat_bubble_send_blue_on = 0x7f020064;
    public static final int chat_bubble_send_green = 0x7f020065;
    public static final int chat_bubble_send_green_on = 0x7f020066;
    public static final int chat_bubble_send_picture = 0x7f020067;
    public static final int chat_bubble_send_transparent = 0x7f020068;
    public static final int chat_bubble_send_transparent_on = 0x7f020069;
    public static final int chat_bubble_send_yellow = 0x7f02006a;
    public static final int chat_bubble_send_yellow_on = 0x7f02006b;
    public static final int chat_button_green = 0x7f02006c;
    public static final int chat_button_green_on = 0x7f02006d;
    public static final int chat_choose_receive_transparent_sc_on = 0x7f02006e;
    public static final int chat_choose_send_transparent_sc_on = 0x7f02006f;
    public static final int chat_dotted_line = 0x7f020070;
    public static final int chat_input = 0x7f020071;
    public static final int chat_left_dialog_box = 0x7f020072;
    public static final int chat_left_pic_transparent = 0x7f020073;
    public static final int chat_right_dialog_box = 0x7f020074;
    public static final int chat_right_dialog_box_waiting = 0x7f020075;
    public static final int chat_right_icon = 0x7f020076;
    public static final int chat_right_pic_transparent = 0x7f020077;
    public static final int chat_send_button = 0x7f020078;
    public static final int chat_send_sms_button = 0x7f020079;
    public static final int chat_sms_right_dialog_box = 0x7f02007a;
    public static final int chatlogs_delete_item_bg = 0x7f02007b;
    public static final int chatlogs_item_selector = 0x7f02007c;
    public static final int confirm_button = 0x7f02007d;
    /**
     * contact_add_group and contact_add_group_on are adjacent at 0x7f02007e and 0x7f02007f, as are
     * contact_button and contact_button_on at 0x7f020081 and 0x7f020082, with contact_bg_shading
     * at 0x7f020080 between the two pairs.
     */
    public static final int contact_add_group = 0x7f02007e;
    public static final int contact_add_group_on = 0x7f02007f;
    public static final int contact_bg_shading = 0x7f020080;
    public static final int contact_button = 0x7f020081;
    public static final int contact_button_on = 0x7f020082;
    public static final int contact_group_sendbtn = 0x7f020083;
    public static final int contact_left_selector = 0x7f020084;
    /**
     * contact_list_selected is 0x7f020085 but contact_list_selected_on is 0x7f020087, two higher,
     * because contact_list_selected_arrow_on takes 0x7f020086 between them; any mapping from a
     * base constant to its _on partner has to name the partner directly rather than add one.
     */
    public static final int contact_list_selected = 0x7f020085;
    public static final int contact_list_selected_arrow_on = 0x7f020086;
    public static final int contact_list_selected_on = 0x7f020087;
    public static final int contact_right_selector = 0x7f020088;
    public static final int contactcard_item_bottom_selector = 0x7f020089;
    public static final int contactcard_item_bottom_signature_selector = 0x7f02008a;
    public static final int contactcard_item_middle_selector = 0x7f02008b;
    public static final int contactcard_item_selector = 0x7f02008c;
    public static final int contactcard_item_top_selector = 0x7f02008d;
    public static final int contactcard_signature = 0x7f02008e;
    public static final int contactcard_status_right_bg = 0x7f02008f;
    public static final int contactedit_item_bottom_selector = 0x7f020090;
    public static final int contactedit_item_default_selector = 0x7f020091;
    public static final int contactedit_item_mid_selector = 0x7f020092;
    public static final int contactedit_item_top_selector = 0x7f020093;
    public static final int contacts_group_item_selector = 0x7f020094;
    public static final int d_zimu_bg = 0x7f020095;
    public static final int dangqian = 0x7f020096;
    public static final int dangqian_on = 0x7f020097;
    public static final int delete_list_button_on = 0x7f020098;
    public static final int delete_list_on_bg = 0x7f020099;
    /**
     * The four dialog_box_typing_ constants are declared as 100, 40, 60, 80, so their values rise
     * in that order: typing_100 is 0x7f02009a and typing_40 is 0x7f02009b. The number in a name
     * does not predict its value's rank, so stepping through 40, 60, 80, 100 means reading the
     * four names explicitly rather than counting upward from typing_40.
     */
    public static final int dialog_box_typing_100 = 0x7f02009a;
    public static final int dialog_box_typing_40 = 0x7f02009b;
    public static final int dialog_box_typing_60 = 0x7f02009c;
    public static final int dialog_box_typing_80 = 0x7f02009d;
    public static final int dialog_button = 0x7f02009e;
    /**
     * The e-prefixed block holds 84 consecutive values, 0x7f02009f for e003 through 0x7f0200f2 for
     * e536. The characters after e bear no arithmetic link to the value: e003 is followed directly
     * by e00d, and their values differ by one (0x7f02009f and 0x7f0200a0), because values follow
     * list position only.
     */
    public static final int e003 = 0x7f02009f;
    public static final int e00d = 0x7f0200a0;
    public static final int e00e = 0x7f0200a1;
    public static final int e00f = 0x7f0200a2;
    public static final int e010 = 0x7f0200a3;
    public static final int e011 = 0x7f0200a4;
    public static final int e012 = 0x7f0200a5;
    public static final int e020 = 0x7f0200a6;
    public static final int e021 = 0x7f0200a7;
    public static final int e022 = 0x7f0200a8;
    public static final int e023 = 0x7f0200a9;
    public static final int e03e = 0x7f0200aa;
    public static final int e04a = 0x7f0200ab;
    public static final int e056 = 0x7f0200ac;
    public static final int e057 = 0x7f0200ad;
    public static final int e059 = 0x7f0200ae;
    public static final int e05a = 0x7f0200af;
    public static final int e105 = 0x7f0200b0;
    public static final int e106 = 0x7f0200b1;
    public static final int e107 = 0x7f0200b2;
    public static final int e108 = 0x7f0200b3;
    public static final int e10c = 0x7f0200b4;
    public static final int e111 = 0x7f0200b5;
    public static final int e115 = 0x7f0200b6;
    public static final int e11a = 0x7f0200b7;
    public static final int e11c = 0x7f0200b8;
    public static final int e11d = 0x7f0200b9;
    public static final int e13c = 0x7f0200ba;
    public static final int e13d = 0x7f0200bb;
    public static final int e14c = 0x7f0200bc;
    public static final int e14d = 0x7f0200bd;
    public static final int e155 = 0x7f0200be;
    public static final int e201 = 0x7f0200bf;
    public static final int e22e = 0x7f0200c0;
    public static final int e22f = 0x7f0200c1;
    public static final int e230 = 0x7f0200c2;
    public static final int e231 = 0x7f0200c3;
    public static final int e253 = 0x7f0200c4;
    public static final int e31d = 0x7f0200c5;
    public static final int e31e = 0x7f0200c6;
    public static final int e31f = 0x7f0200c7;
    public static final int e326 = 0x7f0200c8;
    public static final int e327 = 0x7f0200c9;
    public static final int e328 = 0x7f0200ca;
    public static final int e329 = 0x7f0200cb;
    public static final int e32d = 0x7f0200cc;
    public static final int e32e = 0x7f0200cd;
    public static final int e32f = 0x7f0200ce;
    public static final int e330 = 0x7f0200cf;
    public static final int e331 = 0x7f0200d0;
    public static final int e334 = 0x7f0200d1;
    public static final int e401 = 0x7f0200d2;
    public static final int e402 = 0x7f0200d3;
    public static final int e404 = 0x7f0200d4;
    public static final int e405 = 0x7f0200d5;
    public static final int e407 = 0x7f0200d6;
    public static final int e409 = 0x7f0200d7;
    public static final int e40b = 0x7f0200d8;
    public static final int e40c = 0x7f0200d9;
    public static final int e40d = 0x7f0200da;
    public static final int e410 = 0x7f0200db;
    public static final int e411 = 0x7f0200dc;
    public static final int e412 = 0x7f0200dd;
    public static final int e416 = 0x7f0200de;
    public static final int e418 = 0x7f0200df;
    public static final int e41a = 0x7f0200e0;
    public static final int e41b = 0x7f0200e1;
    public static final int e41c = 0x7f0200e2;
    public static final int e41d = 0x7f0200e3;
    public static final int e41e = 0x7f0200e4;
    public static final int e41f = 0x7f0200e5;
    public static final int e420 = 0x7f0200e6;
    public static final int e421 = 0x7f0200e7;
    public static final int e422 = 0x7f0200e8;
    public static final int e423 = 0x7f0200e9;
    public static final int e424 = 0x7f0200ea;
    public static final int e425 = 0x7f0200eb;
    public static final int e426 = 0x7f0200ec;
    public static final int e427 = 0x7f0200ed;
    public static final int e428 = 0x7f0200ee;
    public static final int e429 = 0x7f0200ef;
    public static final int e437 = 0x7f0200f0;
    public static final int e51f = 0x7f0200f1;
    public static final int e536 = 0x7f0200f2;
    /**
     * The sequence resumes after the e block with edit_card_selector at 0x7f0200f3, one above
     * e536, so that block sits wholly inside the overall run with no gap on either side.
     */
    public static final int edit_card_selector = 0x7f0200f3;
    public static final int edit_contact_disabled_title = 0x7f0200f4;
    public static final int edit_contact_down = 0x7f0200f5;
    public static final int edit_contact_right = 0x7f0200f6;
    public static final int editmygroup_item_selector = 0x7f0200f7;
    public static final int editor_contact = 0x7f0200f8;
    public static final int editor_contact_round = 0x7f0200f9;
    public static final int editor_list_bg = 0x7f0200fa;
    public static final int editor_pack_up = 0x7f0200fb;
    public static final int editor_pack_up_on = 0x7f0200fc;
    /**
     * empty is an ordinary entry at 0x7f0200fd, not zero. No constant here is zero or negative,
     * since the smallest is 0x7f020000 and the largest, 0x7f020220, is still below
     * Integer.MAX_VALUE; so 0 never equals any of them, and signed int comparisons order the
     * values exactly as the lines are ordered.
     */
    public static final int empty = 0x7f0200fd;
    public static final int expander_ic_maximized = 0x7f0200fe;
    public static final int expander_ic_minimized = 0x7f0200ff;
    public static final int falled_blue_pin = 0x7f020100;
    public static final int falled_red_pin = 0x7f020101;
    public static final int falling_blue_pin = 0x7f020102;
    public static final int falling_red_pin = 0x7f020103;
    public static final int friend_find_arrow_selector = 0x7f020104;
    public static final int friend_find_bg_selector = 0x7f020105;
    public static final int friend_invite_head_selector = 0x7f020106;
    public static final int friend_maybe_head_selector = 0x7f020107;
    public static final int friend_search_head_selector = 0x7f020108;
    /**
     * fumeiti_bg through fumeiti_vcard take 0x7f020109 to 0x7f02010e, with fumeiti_sound_hui,
     * _hui1 and _hui2 in the middle at 0x7f02010b, 0x7f02010c and 0x7f02010d.
     */
    public static final int fumeiti_bg = 0x7f020109;
    public static final int fumeiti_sound = 0x7f02010a;
    public static final int fumeiti_sound_hui = 0x7f02010b;
    public static final int fumeiti_sound_hui1 = 0x7f02010c;
    public static final int fumeiti_sound_hui2 = 0x7f02010d;
    public static final int fumeiti_vcard = 0x7f02010e;
    public static final int group_members_choose_bg = 0x7f02010f;
    public static final int groupmember_add = 0x7f020110;
    public static final int groupmember_add_on = 0x7f020111;
    public static final int groupmember_add_selector = 0x7f020112;
    public static final int groupmember_default_avadar = 0x7f020113;
    /**
     * guid01 to guid03 are 0x7f020114, 0x7f020115 and 0x7f020116, so for these three the number in
     * the name minus one equals the offset from guid01.
     */
    public static final int guid01 = 0x7f020114;
    public static final int guid02 = 0x7f020115;
    public static final int guid03 = 0x7f020116;
    /**
     * solnora_icon_in_contact_list comes next in line after guid03 and so holds 0x7f020117, with
     * solnora_icon_small_selector at 0x7f020118; the value reflects only where the line sits, not
     * the spelling of the name.
     */
    public static final int solnora_icon_in_contact_list = 0x7f020117;
    public static final int solnora_icon_small_selector = 0x7f020118;
    public static final int ic_btn_round_less = 0x7f020119;
    public static final int ic_btn_round_more = 0x7f02011a;
    public static final int ic_contact_picture = 0x7f02011b;
    public static final int ic_dialog_menu_generic = 0x7f02011c;
    public static final int ic_launcher_contacts = 0x7f02011d;
    public static final int ic_menu_add_picture2 = 0x7f02011e;
    public static final int ic_menu_merge = 0x7f02011f;
    public static final int ic_menu_split = 0x7f020120;
    /**
     * ico_0821, ico_0822, ico_08820 and ico_08821 hold 0x7f020121 to 0x7f020124 in that order; the
     * digits in these names do not relate to the values.
     */
    public static final int ico_0821 = 0x7f020121;
    public static final int ico_0822 = 0x7f020122;
    public static final int ico_08820 = 0x7f020123;
    public static final int ico_08821 = 0x7f020124;
    public static final int ico_add = 0x7f020125;
    public static final int ico_add_on = 0x7f020126;
    public static final int ico_arrow_reply = 0x7f020127;
    public static final int ico_camera = 0x7f020128;
    public static final int ico_choose = 0x7f020129;
    public static final int ico_choose_ash = 0x7f02012a;
    public static final int ico_choose_on = 0x7f02012b;
    /**
     * ico_delete and ico_delete_on are adjacent at 0x7f02012c and 0x7f02012d, with
     * ico_delete_trash after them at 0x7f02012e; the whole ico_ prefix runs 31 values from
     * 0x7f020121 to 0x7f02013f.
     */
    public static final int ico_delete = 0x7f02012c;
    public static final int ico_delete_on = 0x7f02012d;
    public static final int ico_delete_trash = 0x7f02012e;
    public static final int ico_edit_new_contact = 0x7f02012f;
    public static final int ico_friend_find = 0x7f020130;
    public static final int ico_friend_find_on = 0x7f020131;
    public static final int ico_friend_invite = 0x7f020132;
    public static final int ico_friend_invite_on = 0x7f020133;
    public static final int ico_friend_search = 0x7f020134;
    public static final int ico_friend_search_on = 0x7f020135;
    /**
     * The three ico_solnora_ constants take 0x7f020136 to 0x7f020138, directly between
     * ico_friend_search_on and ico_increase.
     */
    public static final int ico_solnora_clickable_on = 0x7f020136;
    public static final int ico_solnora_clickable_small = 0x7f020137;
    public static final int ico_solnora_tag = 0x7f020138;
    public static final int ico_increase = 0x7f020139;
    public static final int ico_increase_press = 0x7f02013a;
    public static final int ico_lingdnag = 0x7f02013b;
    public static final int ico_magnifier = 0x7f02013c;
    public static final int ico_radio_on = 0x7f02013d;
    public static final int ico_shipin = 0x7f02013e;
    public static final int ico_shipin_on = 0x7f02013f;
    /**
     * icon_0 is 0x7f020140, not zero; the 0 belongs to the name only.
     */
    public static final int icon_0 = 0x7f020140;
    public static final int icon_abc = 0x7f020141;
    public static final int icon_abc_on = 0x7f020142;
    public static final int icon_add_friend_menu = 0x7f020143;
    public static final int icon_all_readed = 0x7f020144;
    public static final int icon_arrow = 0x7f020145;
    public static final int icon_arrow_on = 0x7f020146;
    public static final int icon_arrows_on = 0x7f020147;
    public static final int icon_automatic_menu = 0x7f020148;
    /**
     * The seven icon_avatar_ constants run from icon_avatar_group at 0x7f020149 to
     * icon_avatar_singlechat_friends at 0x7f02014f without a break.
     */
    public static final int icon_avatar_group = 0x7f020149;
    public static final int icon_avatar_group_bar = 0x7f02014a;
    public static final int icon_avatar_group_big = 0x7f02014b;
    public static final int icon_avatar_list = 0x7f02014c;
    public static final int icon_avatar_list_friends = 0x7f02014d;
    public static final int icon_avatar_list_group = 0x7f02014e;
    public static final int icon_avatar_singlechat_friends = 0x7f02014f;
    public static final int icon_bar_solnora = 0x7f020150;
    public static final int icon_bg_friend = 0x7f020151;
    public static final int icon_bg_prompt = 0x7f020152;
    public static final int icon_call = 0x7f020153;
    public static final int icon_call_menu = 0x7f020154;
    public static final int icon_camera = 0x7f020155;
    public static final int icon_card = 0x7f020156;
    public static final int icon_chat_automatic = 0x7f020157;
    public static final int icon_chat_broadcast = 0x7f020158;
    public static final int icon_chat_camera = 0x7f020159;
    public static final int icon_chat_lianxiren = 0x7f02015a;
    public static final int icon_chat_manual = 0x7f02015b;
    public static final int icon_chat_mms = 0x7f02015c;
    public static final int icon_chat_photograph = 0x7f02015d;
    public static final int icon_chat_picture = 0x7f02015e;
    public static final int icon_chat_play = 0x7f02015f;
    public static final int icon_chat_save = 0x7f020160;
    public static final int icon_chat_send_mode = 0x7f020161;
    public static final int icon_chat_sms = 0x7f020162;
    public static final int icon_chat_zhufuduanxin = 0x7f020163;
    public static final int icon_contact_add = 0x7f020164;
    public static final int icon_contact_add_on = 0x7f020165;
    public static final int icon_contact_group = 0x7f020166;
    public static final int icon_contact_group_on = 0x7f020167;
    public static final int icon_contacts_search_menu = 0x7f020168;
    public static final int icon_delete_menu = 0x7f020169;
    public static final int icon_email_card = 0x7f02016a;
    public static final int icon_email_card_on = 0x7f02016b;
    public static final int icon_empty_menu = 0x7f02016c;
    public static final int icon_enter = 0x7f02016d;
    public static final int icon_enter_on = 0x7f02016e;
    public static final int icon_expression = 0x7f02016f;
    public static final int icon_expression_on = 0x7f020170;
    public static final int icon_friend_maybe_no = 0x7f020171;
    public static final int icon_group_menu = 0x7f020172;
    public static final int icon_images = 0x7f020173;
    public static final int icon_invited_2_menu = 0x7f020174;
    public static final int icon_invited_menu = 0x7f020175;
    public static final int icon_leave_menu = 0x7f020176;
    public static final int icon_leave_talk_menu = 0x7f020177;
    /**
     * icon_listeneing_1 to _3 are 0x7f020178 to 0x7f02017a and the _right_1 to _3 set follows at
     * 0x7f02017b to 0x7f02017d, so each right variant is exactly three above the same-numbered
     * plain one, for example right_2 at 0x7f02017c against 2 at 0x7f020179.
     */
    public static final int icon_listeneing_1 = 0x7f020178;
    public static final int icon_listeneing_2 = 0x7f020179;
    public static final int icon_listeneing_3 = 0x7f02017a;
    public static final int icon_listeneing_right_1 = 0x7f02017b;
    public static final int icon_listeneing_right_2 = 0x7f02017c;
    public static final int icon_listeneing_right_3 = 0x7f02017d;
    public static final int icon_logo = 0x7f02017e;
    public static final int icon_manual_menu = 0x7f02017f;
    public static final int icon_map = 0x7f020180;
    /**
     * The icon_media_ constants come as five adjacent pairs, each _on one above its base: card
     * 0x7f020181/0x7f020182, pic, picture and position in turn, and video 0x7f020189/0x7f02018a.
     */
    public static final int icon_media_card = 0x7f020181;
    public static final int icon_media_card_on = 0x7f020182;
    public static final int icon_media_pic = 0x7f020183;
    public static final int icon_media_pic_on = 0x7f020184;
    public static final int icon_media_picture = 0x7f020185;
    public static final int icon_media_picture_on = 0x7f020186;
    public static final int icon_media_position = 0x7f020187;
    public static final int icon_media_position_on = 0x7f020188;
    public static final int icon_media_video = 0x7f020189;
    public static final int icon_media_video_on = 0x7f02018a;
    public static final int icon_menu_edit = 0x7f02018b;
    public static final int icon_mes = 0x7f02018c;
    public static final int icon_meun_closed_news_remind = 0x7f02018d;
    public static final int icon_mms = 0x7f02018e;
    /**
     * The icon_navigation_ constants likewise form five adjacent pairs from card at
     * 0x7f02018f/0x7f020190 to group at 0x7f020197/0x7f020198, so within this block base plus one
     * always gives the _on partner.
     */
    public static final int icon_navigation_card = 0x7f02018f;
    public static final int icon_navigation_card_on = 0x7f020190;
    public static final int icon_navigation_contact = 0x7f020191;
    public static final int icon_navigation_contact_on = 0x7f020192;
    public static final int icon_navigation_dialogue = 0x7f020193;
    public static final int icon_navigation_dialogue_on = 0x7f020194;
    public static final int icon_navigation_findfriend = 0x7f020195;
    public static final int icon_navigation_findfriend_on = 0x7f020196;
    public static final int icon_navigation_group = 0x7f020197;
    public static final int icon_navigation_group_on = 0x7f020198;
    public static final int icon_new_dialogue_menu = 0x7f020199;
    public static final int icon_no_say = 0x7f02019a;
    public static final int icon_no_sdcard = 0x7f02019b;
    public static final int icon_nopicture_map = 0x7f02019c;
    public static final int icon_nopicture_sound = 0x7f02019d;
    public static final int icon_nopicture_sound_right = 0x7f02019e;
    public static final int icon_play = 0x7f02019f;
    public static final int icon_play_on = 0x7f0201a0;
    public static final int icon_setting_menu = 0x7f0201a1;
    public static final int icon_sound = 0x7f0201a2;
    public static final int icon_sousuo_x = 0x7f0201a3;
    public static final int icon_start = 0x7f0201a4;
    public static final int icon_talk_map = 0x7f0201a5;
    public static final int icon_test_tmp = 0x7f0201a6;
    public static final int icon_test_tmp_on = 0x7f0201a7;
    public static final int icon_top_bar_addfriend = 0x7f0201a8;
    public static final int icon_top_bar_addfriend_on = 0x7f0201a9;
    /**
     * icon_top_bar_edit is 0x7f0201aa and its _on partner 0x7f0201ac, because icon_top_bar_edit_hh
     * takes 0x7f0201ab between them; the other icon_top_bar_ pairs (addfriend, group, new) are
     * adjacent and differ by one.
     */
    public static final int icon_top_bar_edit = 0x7f0201aa;
    public static final int icon_top_bar_edit_hh = 0x7f0201ab;
    public static final int icon_top_bar_edit_on = 0x7f0201ac;
    public static final int icon_top_bar_group = 0x7f0201ad;
    public static final int icon_top_bar_group_on = 0x7f0201ae;
    public static final int icon_top_bar_new = 0x7f0201af;
    public static final int icon_top_bar_new_on = 0x7f0201b0;
    public static final int icon_voice = 0x7f0201b1;
    public static final int icon_voice_button = 0x7f0201b2;
    public static final int icon_voice_chat_bg = 0x7f0201b3;
    public static final int icon_voice_chat_mic = 0x7f0201b4;
    public static final int icon_voice_chat_short_mic = 0x7f0201b5;
    public static final int icon_voice_on = 0x7f0201b6;
    public static final int icon_yanzhengchenggong_sm = 0x7f0201b7;
    public static final int input_repeat_bg = 0x7f0201b8;
    public static final int internet_progress = 0x7f0201b9;
    public static final int invite_friend_bottom_button = 0x7f0201ba;
    public static final int jiantou_selector = 0x7f0201bb;
    public static final int line_progress_bar_business_card = 0x7f0201bc;
    public static final int line_title = 0x7f0201bd;
    public static final int list = 0x7f0201be;
    public static final int list_bg_bottom = 0x7f0201bf;
    public static final int list_bg_bottom_vcard = 0x7f0201c0;
    public static final int list_bg_bottom_white = 0x7f0201c1;
    public static final int list_bg_friend = 0x7f0201c2;
    public static final int list_bg_left = 0x7f0201c3;
    public static final int list_bg_left_down_bottom = 0x7f0201c4;
    public static final int list_bg_right = 0x7f0201c5;
    public static final int list_bg_selected = 0x7f0201c6;
    public static final int list_bg_top = 0x7f0201c7;
    public static final int list_bg_top_vcard = 0x7f0201c8;
    public static final int list_fengexian = 0x7f0201c9;
    public static final int list_item_bg_selector = 0x7f0201ca;
    public static final int list_item_bg_selector_message = 0x7f0201cb;
    public static final int list_line = 0x7f0201cc;
    /**
     * loading_01 to loading_08 are eight consecutive values, 0x7f0201cd to 0x7f0201d4, so
     * loading_n equals loading_01 + n - 1; for n = 5 that gives 0x7f0201cd + 4 = 0x7f0201d1, which
     * matches loading_05. This holds only while the eight lines stay together in this order.
     */
    public static final int loading_01 = 0x7f0201cd;
    public static final int loading_02 = 0x7f0201ce;
    public static final int loading_03 = 0x7f0201cf;
    public static final int loading_04 = 0x7f0201d0;
    public static final int loading_05 = 0x7f0201d1;
    public static final int loading_06 = 0x7f0201d2;
    public static final int loading_07 = 0x7f0201d3;
    public static final int loading_08 = 0x7f0201d4;
    public static final int login_gradient_bg = 0x7f0201d5;
    public static final int logo_bottom = 0x7f0201d6;
    public static final int logo_first_use = 0x7f0201d7;
    public static final int magic_loading_background = 0x7f0201d8;
    public static final int magic_logo = 0x7f0201d9;
    public static final int magic_progress_bar_bottom = 0x7f0201da;
    public static final int magic_progress_bar_style = 0x7f0201db;
    public static final int magic_progress_bar_top = 0x7f0201dc;
    public static final int map_button_dangqian = 0x7f0201dd;
    public static final int map_button_right = 0x7f0201de;
    public static final int map_guangyun = 0x7f0201df;
    public static final int map_small_blue = 0x7f0201e0;
    public static final int map_small_zi = 0x7f0201e1;
    public static final int map_zi = 0x7f0201e2;
    public static final int mms_fdp = 0x7f0201e3;
    public static final int name_selector = 0x7f0201e4;
    public static final int new_bubble_blue = 0x7f0201e5;
    public static final int new_bubble_green = 0x7f0201e6;
    public static final int pic_hui = 0x7f0201e7;
    public static final int popup_bg = 0x7f0201e8;
    public static final int popup_bottom_bar = 0x7f0201e9;
    public static final int popup_gth = 0x7f0201ea;
    public static final int popup_top_bar = 0x7f0201eb;
    public static final int progress_bar_business_card = 0x7f0201ec;
    public static final int push_icon = 0x7f0201ed;
    /**
     * The quickreply_ group spans 20 consecutive values, from quickreply_bar_bottom_bottom_bg at
     * 0x7f0201ee to quickreply_speech_play at 0x7f020201, and the low bits roll over from
     * 0x7f0201ff (quickreply_jt_right) to 0x7f020200 (quickreply_pic) with no break.
     */
    public static final int quickreply_bar_bottom_bottom_bg = 0x7f0201ee;
    public static final int quickreply_bar_bottom_top_bg = 0x7f0201ef;
    public static final int quickreply_bg = 0x7f0201f0;
    public static final int quickreply_bg2 = 0x7f0201f1;
    public static final int quickreply_bg_delete = 0x7f0201f2;
    public static final int quickreply_bg_delete_on = 0x7f0201f3;
    public static final int quickreply_bg_reply = 0x7f0201f4;
    public static final int quickreply_bg_reply_on = 0x7f0201f5;
    public static final int quickreply_bubble_property_transparent = 0x7f0201f6;
    public static final int quickreply_close = 0x7f0201f7;
    public static final int quickreply_close_on = 0x7f0201f8;
    /**
     * quickreply_close_selector at 0x7f0201f9 follows quickreply_close (0x7f0201f7) and
     * quickreply_close_on (0x7f0201f8), so the three close entries are consecutive.
     */
    public static final int quickreply_close_selector = 0x7f0201f9;
    public static final int quickreply_delete_selector = 0x7f0201fa;
    public static final int quickreply_delete_trash = 0x7f0201fb;
    public static final int quickreply_enterreply_selector = 0x7f0201fc;
    public static final int quickreply_expression_selector = 0x7f0201fd;
    public static final int quickreply_jt_left = 0x7f0201fe;
    public static final int quickreply_jt_right = 0x7f0201ff;
    public static final int quickreply_pic = 0x7f020200;
    public static final int quickreply_speech_play = 0x7f020201;
    public static final int rec_bg_bar_top = 0x7f020202;
    public static final int rec_bg_top_bar = 0x7f020203;
    public static final int recipient_input = 0x7f020204;
    public static final int recommendfriend_item_selector = 0x7f020205;
    /**
     * The five send_message_ constants take 0x7f020206 to 0x7f02020a in line order, with
     * send_message_selector at 0x7f020209 between the mid and top entries.
     */
    public static final int send_message_bg_selector = 0x7f020206;
    public static final int send_message_bottom_bg_selector = 0x7f020207;
    public static final int send_message_mid_bg_selector = 0x7f020208;
    public static final int send_message_selector = 0x7f020209;
    public static final int send_message_top_bg_selector = 0x7f02020a;
    public static final int setting_item_selector = 0x7f02020b;
    public static final int setting_list_bg = 0x7f02020c;
    public static final int sex_selector = 0x7f02020d;
    public static final int sym_action_map = 0x7f02020e;
    public static final int sym_action_organization = 0x7f02020f;
    public static final int sym_action_sms = 0x7f020210;
    public static final int sym_note = 0x7f020211;
    public static final int textview_login = 0x7f020212;
    public static final int toast_bg = 0x7f020213;
    public static final int top_bar_bg2 = 0x7f020214;
    public static final int touxiang_1 = 0x7f020215;
    public static final int video_play_button = 0x7f020216;
    public static final int video_return_button = 0x7f020217;
    public static final int video_send_button = 0x7f020218;
    public static final int xiangkuang = 0x7f020219;
    public static final int xiaoyeqian_left = 0x7f02021a;
    public static final int xiaoyeqian_right = 0x7f02021b;
    public static final int xinjiancaixin_bg = 0x7f02021c;
    public static final int xinxi_map = 0x7f02021d;
    /**
     * yefu and yefu_on are adjacent at 0x7f02021e and 0x7f02021f, the last base and _on pair in
     * the list.
     */
    public static final int yefu = 0x7f02021e;
    public static final int yefu_on = 0x7f02021f;
    /**
     * yeqian_zimu is the last of the 545 constants at 0x7f020220, position 544 from the base. A
     * constant appended after it that keeps the run gap-free takes 0x7f020221, and every value up
     * to 0x7f02ffff keeps the same upper 16 bits, 0x7f02, that all current entries share.
     */
    public static final int yeqian_zimu = 0x7f020220;
}
