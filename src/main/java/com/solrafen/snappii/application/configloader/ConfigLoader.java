/*
 * Orders config providers so the preferred source comes first, and filters out remote ones.
 * Sorting puts the newest version first. When versions tie or neither side is newer, local
 * providers go before remote ones. Both helpers are static and return new lists, so the caller's
 * list is left untouched.
 */
package com.solrafen.snappii.application.configloader;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConfigLoader {
    private List<ConfigProvider> availableSources;

    public ConfigLoader(List<ConfigProvider> availableSources) {
        this.availableSources = availableSources;
    }

    public List<ConfigProvider> getSourcesSortedByVersion() {
        return getSourcesSortedByVersion(availableSources);
    }

    public static ArrayList<ConfigProvider> getSourcesSortedByVersion(List<ConfigProvider> availableSources) {

        // Each comparison calls getVersion on both sides, which for server providers can mean a
        // network request until their version is cached. Example: local 5 against remote 7 puts
        // the remote first, while two providers at 5 put the local one first.
        Comparator<ConfigProvider> comp = new Comparator<ConfigProvider>() {
            public int compare(ConfigProvider lhs, ConfigProvider rhs) {
                int result = 0;

                ConfigVersion lhsVersion = lhs.getVersion();
                ConfigVersion rhsVersion = rhs.getVersion();
                // Two null versions count as equal, with no local/remote tie-break; when only one
                // side is null, the order depends on what isNewer returns for a null argument.
                if (lhsVersion == null && rhsVersion == null) {
                    result = 0;
                } else {
                    if (lhsVersion != null && lhsVersion.isNewer(rhsVersion)) {
                        result = -1;
                    } else if (rhsVersion != null && rhsVersion.isNewer(lhsVersion)) {
                        result = 1;
                    }

                    if (result == 0) {
                        if (lhs.isRemote() && !rhs.isRemote()) {
                            result = 1;
                        } else if (!lhs.isRemote() && rhs.isRemote()) {
                            result = -1;
                        }
                    }
                }

                return result;
            }
        };

        // Sorting a copy keeps the caller's list in its order; Collections.sort is stable, so
        // equal providers keep their input order.
        ArrayList<ConfigProvider> sortedSources = new ArrayList<ConfigProvider>(availableSources);
        Collections.sort(sortedSources, comp);

        return sortedSources;
    }

    public static List<ConfigProvider> getLocalProviders(List<ConfigProvider> availableProviders) {
        Collection<ConfigProvider> localFilteredProviders = Collections2.filter(availableProviders, new Predicate<ConfigProvider>() {
            @Override
            public boolean apply(ConfigProvider provider) {
                return !provider.isRemote();
            }
        });
        // Collections2.filter gives a live view of the input, so it is copied into an independent
        // list.
        return Lists.newArrayList(localFilteredProviders);
    }
}
