/*
 * Adds nothing to WrongBean; it only names this query reply's type.
 */
package com.talletia.woreader.third.response;

import com.talletia.woreader.base.WrongBean;

public class FeeisOrderedResponse extends WrongBean {
}
