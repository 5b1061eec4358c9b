/*
 * Serializable model of the alert object inside aps JSON, holding its title and body text.
 */
package com.taltalia.eye.push.getui;

import java.io.Serializable;

public class AlertInfo implements Serializable {

    private static final long serialVersionUID = 338345599901643267L;

    public String title;
    public String body;
}
