/*
 * Message strings passed to RestrictMessageCallBack.OnMessage to report the result of the area
 * check.
 */
package xu.two.tv.app.business.restrictfunction;

/**
 * 限制功能的常量
 */
public class RestrictConstant {

    public static final String MESSAGE_AREA_IS_RESTRICT = "AreaIsRestrict";
    public static final String MESSAGE_AREA_IS_NOT_RESTRICT = "AreaIsNotRestrict";
}
