// Stand-in for Zoho's APM agent (com.zoho.instrument): an application call that records nothing.
package com.zoho.instrument;

import com.zoho.instrument.common.CommonCall;

public class APPCall extends CommonCall {
}
