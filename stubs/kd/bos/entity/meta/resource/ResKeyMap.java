/*
 * Stand-in for the platform's key map of one resource bundle: its keys and their values.
 */
package kd.bos.entity.meta.resource;

import java.util.HashMap;

public class ResKeyMap extends HashMap<String, String> {
}
