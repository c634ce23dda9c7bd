/*
 * Stand-in for the User Messaging Platform (consent), which no registry here serves. Only
 * what Ads calls; see ConsentInformation for how it answers.
 */
package com.google.android.ump;

/** No form fails here, so none is made. */
public class FormError {}
