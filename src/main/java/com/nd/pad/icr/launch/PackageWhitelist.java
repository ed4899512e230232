/*
 * Fixed list of three package names filled once in the static block; the private constructor
 * blocks instances.
 */
package com.nd.pad.icr.launch;

import java.util.ArrayList;
import java.util.List;

public final class PackageWhitelist {

    private static List<String> packages = new ArrayList<>();

    static {
        packages.add("com.ND.virtuallife");
        packages.add("com.ND.virtuallife.solarsystem");
        packages.add("com.ND.virtuallife.ArcticAnimals");
    }

    private PackageWhitelist(){
    }

    /**
     * Exact, case-sensitive match through List.contains; null gives false because the list holds
     * no null.
     */
    public static boolean isWhitelisted(String pkg){
        return packages.contains(pkg);
    }

}
