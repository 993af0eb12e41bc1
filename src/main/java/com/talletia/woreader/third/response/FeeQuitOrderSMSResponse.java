/*
 * Adds nothing to WrongBean; it only names this quit reply's type.
 */
package com.talletia.woreader.third.response;

import com.talletia.woreader.base.WrongBean;

public class FeeQuitOrderSMSResponse extends WrongBean {
}
