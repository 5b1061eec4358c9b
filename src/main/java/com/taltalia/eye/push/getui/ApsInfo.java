/*
 * Serializable model of the aps JSON object, filled by fastjson, with the nested alert plus sound
 * and badge values.
 */
package com.taltalia.eye.push.getui;

import java.io.Serializable;

public class ApsInfo implements Serializable {
    private static final long serialVersionUID = 7911065643097681072L;

    public AlertInfo alert;
    public String sound;
    public int badge;
}
