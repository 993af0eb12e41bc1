/*
 * Adds nothing to WrongBean; it only names this order reply's type.
 */
package com.talletia.woreader.third.response;

import com.talletia.woreader.base.WrongBean;

public class FeeOrderSMSResponse extends WrongBean {
}
