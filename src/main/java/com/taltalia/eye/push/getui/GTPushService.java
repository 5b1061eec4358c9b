/*
 * Empty subclass of the GT SDK's PushService that adds no behavior of its own.
 */
package com.taltalia.eye.push.getui;

import com.igexin.sdk.PushService;

public class GTPushService extends PushService {}
