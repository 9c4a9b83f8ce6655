package com.lanbevo.waplink.config;

/**
 * Listener that a host app may hand to ConfigBuilder.setJsUiListener for the page's UI calls.
 */
public interface WebJSUIListener {
}
