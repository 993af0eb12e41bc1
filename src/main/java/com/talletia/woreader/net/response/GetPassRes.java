/*
 * Adds nothing to WrongBean; it only gives this reply its own type.
 */
package com.talletia.woreader.net.response;

import com.talletia.woreader.base.WrongBean;

public class GetPassRes extends WrongBean {
}
