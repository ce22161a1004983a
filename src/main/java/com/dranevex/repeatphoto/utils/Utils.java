/*
 * Static shared state: three initially empty string lists and a public, non-final string that any
 * class may reassign.
 */
package com.dranevex.repeatphoto.utils;

import java.util.ArrayList;

public class Utils {

    public static ArrayList<String> listIcon_back = new ArrayList();
    public static ArrayList<String> listName_back = new ArrayList();
    public static ArrayList<String> listUrl_back = new ArrayList();
    public static String DEVICE_ID = "DEVICE_ID";

}
