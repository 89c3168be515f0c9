package com.zoho.delta.agent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Finds the patch chain with the fewest patches from the current version to the target version.
 * All the work happens in the constructor, so getShortestPath only reads the result. Example:
 * patches 1→2, 2→3 and 1→3, going from 1 to 3, give the chains [1→2, 2→3] and [1→3]; the result is
 * [1→3].
 */
public class ShortestPath {

    /****** Fields ******/

    private List<PatchInfo> shortestPath;
    private final List<List<PatchInfo>> shortestPathsList;
    private final List<PatchInfo> patchList;
    private final Comparator<String> comparator;
    private final String versionToUpgrade;

    /************************************************ Constructor ***********************************************/

    /**
     * Constructor for ShortestPath
     * @param patchList List of patches available
     * @param currentVersion Current version of the product
     * @param versionToUpgrade Version to which the product has to upgraded at the end
     * @param comparator Comparator to compare two version
     */
    public ShortestPath(List<PatchInfo> patchList, String currentVersion, String versionToUpgrade, Comparator<String> comparator)
    {
        this.patchList = patchList;
        this.comparator = comparator;
        this.versionToUpgrade = versionToUpgrade;

        shortestPathsList = new ArrayList<>(); // To store all possible paths
        // Holds the patches of the chain being recorded. After construction it holds the chosen
        // result.
        shortestPath = new ArrayList<>(); // As we have to traverse using dfs, we need an entity to store the path during the traversal.

        List<String> versionPath = new ArrayList<>();
        versionPath.add(currentVersion);

        // The start version is already in the list, so the first pair passed to addEntry begins
        // at it.
        computePossiblePaths(currentVersion, versionPath);

        shortestPath = computeShortestPath();
    }

    /************************************************ Getters ***********************************************/

    /**
     * Getter for Shortest path
     * @return Shortest path
     */
    public List<PatchInfo> getShortestPath()
    {
        return shortestPath;
    }

    /************************************************ Helper Methods ***********************************************/

    /**
     * This method will compute the shortest path for upgrade
     * @return ShortestPath
     */
    private List<PatchInfo> computeShortestPath()
    {
        /* For shortest path we have to sort all the versions based on their number of patches (ascending) */
        shortestPathsList.sort(Comparator.comparingInt(List::size));

        /* Getting all the shortest paths based on the length of the first element */
        if(!shortestPathsList.isEmpty())
        {
            // List.sort is stable, so among chains of equal length the first one found by the
            // traversal stays first.
            List<PatchInfo> minPatch = shortestPathsList.get(0);

            List<List<PatchInfo>> minPatchInfoList = shortestPathsList.stream().filter(patch -> patch.size() == minPatch.size()).collect(Collectors.toList());

            /* Handle for multiple available shortest paths */
            if(minPatchInfoList.size() > 1)
            {
                for (List<PatchInfo> path : minPatchInfoList)
                {
                    boolean isSequential = true;

                    for (int i = 0; i < path.size()-1; i++)
                    {
                        // A chain is sequential when each patch ends at the version the next one
                        // starts from. Backward steps in the traversal can give chains with gaps.
                        if (comparator.compare(path.get(i).getPatchVersion(), path.get(i + 1).getBaseVersion()) != 0)
                        {
                            isSequential = false;
                            break;
                        }
                    }

                    if(isSequential)
                    {
                        return path;
                    }
                }

                // If no tied chain is sequential, the first one found is used.
                return minPatchInfoList.get(0);
            }

            return minPatch;
        }

        // No chain reached the target. This includes the case where the current version already
        // equals it.
        return new ArrayList<>();
    }

    /**
     * Getting all possible paths from the current version to the version to which the upgrade expects the product.
     * @param currentVersion Current version of the product
     * @param patchBaseStringList All traversing versions
     */
    private void computePossiblePaths(String currentVersion, List<String> patchBaseStringList)
    {
        /* If the version is reached, extracting the possible shortest paths from the encountered path */
        if(comparator.compare(currentVersion, versionToUpgrade) == 0)
        {
            
            // Each consecutive pair of versions adds at most one patch. A pair with no exactly
            // matching patch adds nothing, so a chain can skip versions.
            for(int i=0; i < patchBaseStringList.size()-1; i++)
            {
                addEntry(patchBaseStringList.get(i), patchBaseStringList.get(i + 1));
            }

            // The traversal does not stop at the target. Its children are still explored, and
            // later chains that pass through it are recorded too.
            storeCurrentPath();
        }

        /* If next patch is available for the version */
        List<String> children = patchList.stream().filter(patchInfo -> comparator.compare(patchInfo.getBaseVersion(), currentVersion) == 0).map(PatchInfo::getPatchVersion).sorted().collect(Collectors.toList());

        // Child versions are sorted in natural String order, not by the version comparator. That
        // order decides which of several equal-length chains is found first.
        if(!children.isEmpty())
        {
            for(String s : children)
            {
                // Adding before the recursive call and removing after it keeps the list equal to
                // the current DFS path.
                patchBaseStringList.add(s);
                computePossiblePaths(s, patchBaseStringList);
                patchBaseStringList.remove(patchBaseStringList.size() - 1);
            }
        }

        /* If there is no next patch available */
        else {
            // At a dead end, step back to base versions below the current one whose patch goes
            // past it, highest first in String order.
            List<String> lowerBases = patchList.stream().filter(patchInfo -> (comparator.compare(patchInfo.getBaseVersion(), currentVersion) < 0) && (comparator.compare(patchInfo.getPatchVersion(), currentVersion) > 0)).map(PatchInfo::getBaseVersion).distinct().sorted(Comparator.reverseOrder()).collect(Collectors.toList());

            for(String str : lowerBases)
            {
                /* If path is not forming cycle */
                if(!isPathFormingCycle(str, currentVersion))
                {
                    // Only bases whose forward patches cannot lead back to the current version are
                    // entered, so the recursion does not return to it.
                    patchBaseStringList.add(str);
                    computePossiblePaths(str, patchBaseStringList);
                    patchBaseStringList.remove(patchBaseStringList.size() - 1);
                }
            }
        }
    }

    /**
     * Checking if the path formed forms a cycle or not
     * @param subVersion SubVersion encountered during traversal
     * @param base Version from which the dfs started (Base version)
     * @return Whether the path is forming cycle or not
     */
    private boolean isPathFormingCycle(String subVersion, String base)
    {
        if((comparator.compare(subVersion, base) == 0))
        {
            return true;
        }

        // Only forward patches (base to patch version) are followed, and there is no visited set.
        List<String> successors = patchList.stream().filter(patchInfo -> comparator.compare(patchInfo.getBaseVersion(), subVersion) == 0).map(PatchInfo::getPatchVersion).distinct().collect(Collectors.toList());

        for(String st : successors)
        {
            if(isPathFormingCycle(st, base))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Add the path traversed so far to the list of paths, then clear it for the next one
     */
    private void storeCurrentPath()
    {
        if(!shortestPath.isEmpty())
        {
            // A copy is stored because shortestPath is cleared and reused for the next chain. An
            // empty path is not stored.
            shortestPathsList.add(new ArrayList<>(shortestPath));
            shortestPath.clear();
        }
    }

    /**
     * Add the patch going from the given base version to the given target version
     * @param child Base version considered
     * @param target Target version (next version in the traversed path)
     */
    private void addEntry(String child, String target)
    {
        // Unlike the rest of the class, this matches versions with String.equals, not the
        // comparator. Only the first matching patch is taken.
        patchList.stream().filter(patchInfo -> patchInfo.getBaseVersion().equals(child) && patchInfo.getPatchVersion().equals(target)).findFirst().ifPresent(shortestPath::add);
    }
}
