/*
 * Holds named integer IDs for card attributes: 2130968675 to 2130968681 for the card fields, then
 * 2130968749 to 2130968753 for the content padding fields.
 */
package a.c;

public final class CardAttrIds {

    public static final int cardBackgroundColor = 2130968675;

    public static final int cardCornerRadius = 2130968676;

    public static final int cardElevation = 2130968677;

    public static final int cardMaxElevation = 2130968678;

    public static final int cardPreventCornerOverlap = 2130968679;

    public static final int cardUseCompatPadding = 2130968680;

    /**
     * The only field set in the static block, taking 2130968681 right after cardUseCompatPadding.
     */
    public static final int cardViewStyle;

    public static final int contentPadding = 2130968749;

    public static final int contentPaddingBottom = 2130968750;

    public static final int contentPaddingLeft = 2130968751;

    public static final int contentPaddingRight = 2130968752;

    public static final int contentPaddingTop = 2130968753;

    // Assigned at class initialization, so this is not a compile-time constant.
    static {
        cardViewStyle = 2130968681;
    }
}
