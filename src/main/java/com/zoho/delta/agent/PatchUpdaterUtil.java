package com.zoho.delta.agent;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.HotSwapHandler;
import com.zoho.toolkit.commons.file.FileHandler;
import com.zoho.toolkit.commons.file.NIOHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Base class for invoking the patch installation process,
 * along with some helper methods.
 */
public class PatchUpdaterUtil {

    /**
     * Handles the replacement in case of
     * patches having immediate apply.
     */
    protected static String hotswapFile = "hotswap.fjar";

    private static final Logger LOGGER = DeltaAgentUtil.getLogger();

    /**
     * Obtains and scans the PPMs received from resource and validates if
     * the PPM can be hot-swapped patch or not.
     *
     * @param ppmFile The {@link File} object of the concerned PPM.
     * @return {@code true} in the case of patch could be hot-swapped else {@code false}.
     * @throws Exception Error occurred when parsing the PPM xml file contents.
     */
    public static boolean isHotSwappable(File ppmFile) throws Exception {
        // Without a hot-swap handler in the inf XML the PPM is never hot-swappable, and the zip is
        // not opened.
        XmlData infXmlData = UpdateManagerUtil.getInfXmlData(ppmFile.toString());
        if (infXmlData.getHotSwapHandler() == null) {
            return false;
        }
        try (ZipFile zipFilePPM = new ZipFile(ppmFile)) {

            // Entry names are trimmed before any prefix or suffix check.
            List<String> zipEntryList = zipFilePPM
                .stream()
                .map(ZipEntry::getName)
                .map(String::trim)
                .collect(Collectors.toList());

            List<String> classPathEntryList = readClassPathConf();

            // An entry counts as on the classpath when it starts with any classpath.conf value.
            // Directory entries (ending in "/") are excluded.
            Predicate<String> classPathEntryCheck = (String zipEntry) -> classPathEntryList
                .stream()
                .anyMatch(s -> zipEntry.startsWith(s) && !zipEntry.endsWith("/"));

            // Hot-swappable only if both hold. First, every classpath entry is a ".ujar". Second,
            // every "ujar" entry's parent directory is itself a classpath.conf value. For example,
            // "lib/a.ujar" reduces to "lib", which must be listed; "a.ujar" at the root reduces to "".
            return zipEntryList
                .stream()
                .filter(classPathEntryCheck)
                .allMatch((String zipEntry) -> zipEntry.endsWith(".ujar")) && new HashSet<>(classPathEntryList)
                .containsAll(zipEntryList
                    .stream()
                    .filter(s -> s.endsWith("ujar"))
                    .map(s -> s.lastIndexOf("/") < 0 ? "" : s.replace(s.substring(s.lastIndexOf("/")), ""))
                    .collect(Collectors.toList()));

        }
    }

    /**
     * This method is used to read classpath and return the entries as a List.
     *
     * @return {@link List<String>}.
     * @throws IOException Error Occurred during I/O operation.
     */
    private static List<String> readClassPathConf() throws IOException {
        Properties prop = new Properties();
        List<String> classPathEntries = new ArrayList<>();
        // Reads server_home/conf/classpath.conf. A missing file throws IOException.
        try (InputStream is = Files.newInputStream(Paths.get(DeltaAgentUtil.server_home, "conf", "classpath.conf"))) {
            prop.load(is);
            // Only property values are collected; keys are ignored. Order follows the Properties
            // table, not the file.
            Enumeration<?> enumeration = prop.elements();
            while (enumeration.hasMoreElements()) {
                String classPathEntry = ((String) enumeration.nextElement()).trim();
                classPathEntries.add(classPathEntry);
            }
        }
        return classPathEntries;
    }

    /**
     * Returns a list of classes inside an fjar or a jar file.
     *
     * @param fjars           List containing fjar or jar file.
     * @param hotswapDirectory Path to the hotswap directory.
     * @param extension       Extension of the file.
     * @return {@linkplain List} containing the path of all the class files obtained from an fjar or jar file.
     * @throws IOException Error occurred during I/O operation.
     */
    protected static List<String> getClassFilesFromFjars(List<File> fjars, Path hotswapDirectory, String extension) throws IOException {
        List<String> classFileList = new ArrayList<>();
        for (File fjarFile : fjars) {
            // Files not ending in the given extension are skipped without being opened.
            if (fjarFile.toString().endsWith(extension)) {
                try (JarFile jarFile = new JarFile(fjarFile)) {
                    Enumeration<? extends JarEntry> entries = jarFile.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry jarEntry = entries.nextElement();
                        if (jarEntry.getName().endsWith(".class")) {
                            // For example, "com/x/A.class" becomes
                            // "<hotswapDirectory>/original/com/x/A.class" with the platform
                            // separator.
                            classFileList.add(hotswapDirectory + File.separator + "original" + File.separator + jarEntry.getName().replace("/", File.separator));
                        }
                    }
                }

            }
        }
        return classFileList;
    }

    /**
     * This method is used obtain all the files that has the provided extension.
     *
     * @param srcPath Path to the source directory.
     * @param extension   Extension of the file, to be searched for.
     * @return List containing the files that have the provided extension.
     * @throws IOException Error occurred during I/O operation.
     */
    protected static List<File> getFilesWithExtension(Path srcPath, String extension) throws IOException {
        // Searches recursively with no depth limit and keeps regular files only. The extension is
        // matched as a suffix of the full path string.
        try (Stream<Path> pathStream = Files.find(srcPath, Integer.MAX_VALUE, (filePath, fileAttr) -> fileAttr.isRegularFile())) {
            return pathStream
                .filter(path -> path.toString().endsWith(extension))
                .map(Path::toFile)
                .collect(Collectors.toList());
        }
    }

    /**
     * Method to check if the resource site still contains the patches of
     * previously downloaded ppms, helps for rolling back the patches installation.
     *
     * @param resourcePatchInfoList {@linkplain List} of {@linkplain PatchInfo} retrieved from the resource site.
     */
    protected static void validatePatchReliability(List<PatchInfo> resourcePatchInfoList) throws Exception {
        // patches.props holds the locally recorded patches; its parent directory is the whole
        // patches folder deleted below.
        File file = new File(DeltaAgentUtil.server_home + File.separator + "patches" + File.separator + "patches.props");

        List<PatchInfo> patchInfoList = new ArrayList<>();
        try {
            patchInfoList = DeltaAgentUtil.readPatchMetaInfo(file);
        } catch (IOException e) {
            // A read failure leaves the list empty, which always passes the check below.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        // Every recorded patch must match one from the resource site by equals/hashCode. Extra
        // patches on the site are allowed.
        if (!new HashSet<>(resourcePatchInfoList).containsAll(patchInfoList)) {
            /* shut the down the timer */
            TaskScheduler task = TaskScheduler.getInstance();
            if (task != null) {
                // The timer is stopped first, so no scheduled install can run over the rollback.
                task.shutDownTimer();
            }
            String message = "Patch Installation aborted as one of the PPM downloaded earlier was found to be unreliable. Service pack file(s) present in patches folder will not be applied.";

            List<PatchInfo> hotSwappedPatches = patchInfoList.stream().filter(PatchInfo::isHotSwapped).collect(Collectors.toList());

            /* Reverting the version order, so classes hotswapped in a particular order are reverted in a reverse order combining to a single version. */
            Collections.reverse(hotSwappedPatches);
            for (PatchInfo patchInfo : hotSwappedPatches) {
                LOGGER.log(Level.INFO, "Going to revert HotSwapped patch : {0}.", patchInfo.getFileName());
                Path hotswapDir = Paths.get(file.getParent(), "hotswap", patchInfo.getFileName());
                // Per patch: load its hot-swap classes, then run revertPostInvoke. Next restore
                // the original class files, then run revertPreInvoke. Both hooks get null.
                HotSwapUpdaterUtil.loadPatches(hotswapDir);
                HotSwapHandler hotSwapHandler = (HotSwapHandler) Thread.currentThread()
                    .getContextClassLoader()
                    .loadClass(HotSwapHandlerImpl.class.getName())
                    .getDeclaredConstructor()
                    .newInstance();

                hotSwapHandler.revertPostInvoke(null);
                HotSwapUpdaterUtil.loadOriginalClasses(hotswapDir, patchInfo.getHotSwappedClasses().toArray(new String[0]));
                hotSwapHandler.revertPreInvoke(null);
                LOGGER.log(Level.INFO, "HotSwapped classes reverted.");
                PatchStatus patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_REVERTED);
                patchStatus.setMessage("patch : " + patchInfo.getFileName() + " HotSwap reverted successfully.");
                DeltaAgentUtil.publish(patchStatus);
            }
            /* deleting the patches folder which can contain the downloaded PPMs of previously unreliable PPM */
            FileHandler handler = new NIOHandler();
            // Removes the whole patches folder, including patches.props and every hotswap
            // directory.
            handler.delete(file.toPath().getParent());
            LOGGER.log(Level.INFO, "patches folder deleted.");
            PatchStatus patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INSTALLATION_ABORTED);
            patchStatus.setMessage(message);
            DeltaAgentUtil.publish(patchStatus);
            // Thrown after publishing so the caller stops; run() then skips the reminder and the
            // reschedule.
            throw new Exception(message);
        }
    }
}
