// Local stand-in for the outside library class com.segment.analytics.Options.
package com.segment.analytics;

public class Options {
}
