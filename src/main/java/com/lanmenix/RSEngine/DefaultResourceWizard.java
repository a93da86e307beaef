/*
 * Prepares app resources on external storage, one step per PrepareResources call. While a listed
 * directory still exists, a call erases one of them. Otherwise a call unpacks the first registered
 * archive not yet confirmed as unpacked, and once all are done it falls through to the base class.
 * Archives come from APK assets or from the app's OBB directory. Each step runs on its own thread
 * and ends by sending finishStage or finishWithError through ResourceWizardHelper, while progress
 * goes out through PrepareResourcesHelper. A signature file holding the archive's size marks a
 * finished unpack, and resource-pack archives are never unpacked but offered as containers
 * instead.
 */
package com.lanmenix.RSEngine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

// stages:
// erase directories
// unpack files
// when an archive is unpacked, a signature file holding its size is written

public class DefaultResourceWizard extends ResourceWizardBase {
    /**
     * getArchiveSignature uses the obb prefix when APKExtension is true (the archive is in the OBB
     * directory) and the apk prefix for asset archives.
     */
    public static final String ARCHIVE_SIGNATURE_PREFIX_APK = "unpacked-apk-";
    public static final String ARCHIVE_SIGNATURE_PREFIX_OBB = "unpacked-obb-";
    /**
     * Both paths are appended to the external storage root and followed by the package name.
     */
    public static final String UNPACKED_EXP_PATH = File.separator + "Android" + File.separator + "data" + File.separator;
    public static final String EXTENSION_EXP_PATH = File.separator + "Android" + File.separator + "obb" + File.separator;
    private String TAG = DefaultResourceWizard.class.getSimpleName();
    /**
     * Registration order is the unpack order, because UnpackResources always takes the first
     * pending entry.
     */
    private List<BIRFile> BIRs = new ArrayList<BIRFile>();
    private List<String> mDirectoriesToErase = new ArrayList<String>();

    /**
     * True when none of the listed names exists as a directory under the unpacked data path; an
     * empty list gives true.
     */
    private boolean DirectoriesErased(Context context) {
        for (String sDir : mDirectoriesToErase) {
            File Dir = new File(getUnpackedDataPath(context), sDir);
            if (Dir.isDirectory() && Dir.exists())
                return false;
        }
        return true;
    }

    /**
     * Erases at most one directory per call, on a background thread that finishes the stage. If
     * none exists, the stage finishes at once on the calling thread.
     */
    private void EraseDirectories(Context context) {
        for (String sDir : mDirectoriesToErase) {
            File Dir = new File(getUnpackedDataPath(context), sDir);
            if (Dir.isDirectory() && Dir.exists()) {
                EraseSingleDirectory(context, Dir.getAbsoluteFile(), sDir);
                return;
            }
        }
        new ResourceWizardHelper(context).finishStage().send();
    }

    /**
     * A failure sends an error carrying the exception message and skips finishStage.
     */
    private void EraseSingleDirectory(final Context ctx, final File path, final String refDirectory) {
        Thread EraseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    deleteDirectory(ctx, path, refDirectory);
                } catch (Exception e) {
                    new ResourceWizardHelper(ctx).finishWithError("Failed to erase: " + e.getLocalizedMessage()).send();
                    return;
                }
                new ResourceWizardHelper(ctx).finishStage().send();
            }
        });
        EraseThread.start();
    }

    /**
     * Called before unpacking starts, so an interrupted or failed unpack leaves no signature and
     * the archive counts as not unpacked.
     */
    protected static void deleteSignature(Context ctx, String strArchivePathInAssets, boolean APKExtension) {
        String SigName = getArchiveSignature(strArchivePathInAssets, APKExtension);
        String DstPath = getUnpackedDataPath(ctx);
        File sigFile = new File(DstPath, SigName);
        sigFile.delete();
    }

    protected static String generateSaveFileName(Context context, String strFileName) {
        String obbPath = getOBBDataPath(context);
        String result = obbPath + File.separator + strFileName;
        return result;
    }

    /**
     * Only the file name is used, so archives with the same name in different folders share one
     * signature. For example, "data/res.zip" with APKExtension false gives "unpacked-apk-res.zip".
     */
    protected static String getArchiveSignature(String strArchivePathInAssets, boolean APKExtension) {
        File ArchiveFile = new File(strArchivePathInAssets);
        if (APKExtension) {
            return ARCHIVE_SIGNATURE_PREFIX_OBB + ArchiveFile.getName();
        }
        return ARCHIVE_SIGNATURE_PREFIX_APK + ArchiveFile.getName();
    }

    /**
     * Any failure returns 0, and Unpacked treats 0 as not unpacked. For OBB archives a missing
     * file also gives 0, since File.length() returns 0 in that case.
     */
    protected static long getArchiveSize(Context ctx, String strArchivePathInAssets, boolean APKExtension) {
        long result = 0;
        try {
            if (APKExtension) {
                result = new File(generateSaveFileName(ctx, strArchivePathInAssets)).length();
            } else {
                // AssetManager.openFd only works on assets stored uncompressed in the APK; a
                // compressed asset throws, and the size stays 0.
                AssetFileDescriptor afd = ctx.getAssets().openFd(strArchivePathInAssets);
                result = afd.getLength();
                afd.close();
            }
        } catch (Exception e) {

        }
        return result;
    }

    protected static String getOBBDataPath(Context ctx) {
        return Environment.getExternalStorageDirectory().toString() + EXTENSION_EXP_PATH + ctx.getPackageName();
    }

    /**
     * Reads the first 8 bytes as a long; a missing or short file gives 0.
     */
    protected static long getSignatureSize(Context ctx, String strArchivePathInAssets, boolean APKExtension) {
        String SigName = getArchiveSignature(strArchivePathInAssets, APKExtension);
        String DstPath = getUnpackedDataPath(ctx);
        File sigFile = new File(DstPath, SigName);
        long result = 0;
        FileInputStream fileIn = null;
        DataInputStream dataIn = null;
        try {
            fileIn = new FileInputStream(sigFile);
            dataIn = new DataInputStream(fileIn);
            result = dataIn.readLong();
        } catch (Exception e) {
            result = 0;

        } finally {
            // If opening failed, fileIn is null; the resulting NullPointerException is caught and
            // ignored here.
            try {
                fileIn.close();
                dataIn.close();
            } catch (Exception e) {

            }
        }
        return result;
    }

    public static String getUnpackedDataPath(Context ctx) {
        return Environment.getExternalStorageDirectory().toString() + UNPACKED_EXP_PATH + ctx.getPackageName();
    }

    /**
     * Writes the archive's current size as one big-endian long. Errors are ignored, which leaves
     * no valid signature, so the archive is unpacked again next time.
     */
    protected static void storeSignature(Context ctx, String strArchivePathInAssets, boolean APKExtension) {
        long size = getArchiveSize(ctx, strArchivePathInAssets, APKExtension);
        String sigFileName = getArchiveSignature(strArchivePathInAssets, APKExtension);
        String storePath = getUnpackedDataPath(ctx);
        File sigFile = new File(storePath, sigFileName);
        FileOutputStream sigFileStream = null;
        BufferedOutputStream fileOutput = null;
        DataOutputStream dataOutput = null;
        try {
            sigFileStream = new FileOutputStream(sigFile);
            fileOutput = new BufferedOutputStream(sigFileStream);
            dataOutput = new DataOutputStream(fileOutput);

            dataOutput.writeLong(size);
        } catch (Exception e) {

        } finally {
            try {
                dataOutput.close();
                fileOutput.close();
                sigFileStream.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * ResourcePack true means the archive is not unpacked and is offered only as a container
     * through getResourceContainer.
     */
    public void AddBuiltInResourceArchive(String strArchiveFileInAssets, boolean ResourcePack) // archive inside APK
    {
        BIRs.add(new BIRFile(strArchiveFileInAssets, ResourcePack, false));
    }

    public void AddDirectoryToErase(String sDir) {
        mDirectoriesToErase.add(sDir);
    }

    /**
     * The path is joined onto the OBB directory by generateSaveFileName and UnzipOBBFileThread,
     * not used as it stands.
     */
    public void AddExtensionResourceArchive(String strAbsPathToExtension, boolean ResourcePack) // archive in the OBB directory
    {
        BIRs.add(new BIRFile(strAbsPathToExtension, ResourcePack, true));
    }

    /**
     * Does nothing while a step is still running; erasing always comes before unpacking.
     */
    @Override
    public void PrepareResources() {
        if (!isWorking()) {
            if (DirectoriesErased(mApplicationContext)) {
                if (!ResourcesUnpacked(mApplicationContext)) {
                    startWorking();
                    String UnpackedDataPath = getUnpackedDataPath(mApplicationContext);

                    File file = new File(UnpackedDataPath);
                    // mkdirs alone would create the whole chain. A failure is only logged, and
                    // UnpackResources still runs and will report its own error.
                    file.getParentFile().mkdir();
                    file.mkdir();
                    file.mkdirs();

                    if (!file.exists()) {
                        Log.e(TAG, "PrepareResources: Failed to create target directory: " + UnpackedDataPath);
                        Log.e(TAG, "Had not you forgot to add WRITE_EXTERNAL_STORAGE?");
                    }

                    UnpackResources(mApplicationContext);
                } else
                    super.PrepareResources();
            } else {
                startWorking();
                EraseDirectories(mApplicationContext);
            }
        }
    }

    /**
     * True when every non-pack archive has a matching signature; with no archives it is true.
     */
    protected boolean ResourcesUnpacked(Context ctx) {
        for (BIRFile BIR : BIRs)
            if (!BIR.Unpacked(ctx))
                return false;

        return true;
    }

    /**
     * Starts only the first pending archive and returns; later PrepareResources calls pick up the
     * rest.
     */
    protected void UnpackResources(Context ctx) {
        String UnpackedDataPath = getUnpackedDataPath(ctx);
        for (BIRFile BIR : BIRs) {
            if (!BIR.Unpacked(ctx)) {
                UnzipFile(ctx, BIR.getBIRFileName(ctx), UnpackedDataPath, BIR.mAPKExtension);
                return;
            }
        }
    }

    /**
     * Copies whatever the stream yields into a fresh file, creating parent directories first. For
     * a ZipInputStream that is just the current entry. The caller keeps ownership of zipStream,
     * which is not closed here.
     */
    protected void UnpackSingleEntry(InputStream zipStream, File destFile) throws IOException {
        FileOutputStream fileOutput = null;
        BufferedOutputStream bufferOut = null;
        try {
            destFile.delete();
            destFile.getParentFile().mkdirs();

            fileOutput = new FileOutputStream(destFile);
            bufferOut = new BufferedOutputStream(fileOutput);
            IOUtils.copy(zipStream, bufferOut);
        } finally {
            // Null when the destination could not be opened; the open's exception is thrown.
            if (bufferOut != null)
                bufferOut.close();
            if (fileOutput != null)
                fileOutput.close();
        }
    }

    /**
     * Reads the asset sequentially, entry by entry. Progress is the compressed bytes handled so
     * far divided by the asset length; for example, 300 of 1200 bytes reports 0.25 before the next
     * entry. Returns the first exception, or null on success.
     */
    protected Exception UnzipAPKFileThread(Context ctx, String strArchFileName, String strDestination) {
        reportUnpackingProgress(ctx, strArchFileName, "", 0.0f);
        Exception resultException = null;

        BufferedInputStream includedFile = null;
        ZipInputStream zipFileIn = null;

        try {
            AssetFileDescriptor afd = ctx.getAssets().openFd(strArchFileName);
            long archiveLength = afd.getLength();
            long processedLength = 0;
            includedFile = new BufferedInputStream(afd.createInputStream());
            zipFileIn = new ZipInputStream(includedFile);
            ZipEntry entry = zipFileIn.getNextEntry();
            while (entry != null) {
                String entryName = entry.getName();
                // resolveEntryFile throws for entries whose path leads outside the destination,
                // which aborts the whole archive.
                File destFile = resolveEntryFile(strDestination, entryName);
                reportUnpackingProgress(ctx, strArchFileName, entryName, (float) processedLength / (float) archiveLength);
                if (entry.isDirectory()) {
                    destFile.mkdirs();
                } else {
                    UnpackSingleEntry(zipFileIn, destFile);
                }
                processedLength += entry.getCompressedSize();
                entry = zipFileIn.getNextEntry();
            }
        } catch (Exception e) {
            resultException = e;
            Log.e(TAG, "UnzipAPKFileThread error! MSG: " + resultException.toString() + " " + resultException.getMessage());
        } finally {
            // Closing the ZipInputStream also closes the stream beneath it. If openFd failed,
            // zipFileIn is null and the exception is swallowed.
            try {
                zipFileIn.close();
                includedFile.close();
            } catch (Exception e) {

            }
        }
        return resultException;
    }

    // archFilePath - archive name (asset path or file in the OBB directory)
    // targetDir - destination directory
    protected void UnzipFile(final Context ctx, final String archFilePath, final String targetDir, final boolean APKExtension) {
        Log.i(TAG, "ResourceWizard.UnzipFile: " + archFilePath + " into: " + targetDir + " APKExtension: " + String.valueOf(APKExtension));

        // A new signature is stored only after a successful unpack, and only then is the stage
        // finished; any exception sends an error instead.
        Thread UnzipFileThread = new Thread() {
            @Override
            public void run() {
                Log.i(TAG, "ResourceWizard.UnzipFileAPK run()");
                deleteSignature(ctx, archFilePath, APKExtension);
                Exception resultException = APKExtension ? UnzipOBBFileThread(ctx, archFilePath, targetDir) : UnzipAPKFileThread(ctx, archFilePath, targetDir);
                if (resultException == null) {
                    storeSignature(ctx, archFilePath, APKExtension);
                    new ResourceWizardHelper(ctx).finishStage().send();
                } else {
                    new ResourceWizardHelper(ctx).finishWithError("Failed to unpack: " + archFilePath + " (" + resultException.getLocalizedMessage() + ")").send();
                }
            }
        };
        // Priority 3 is below Thread.NORM_PRIORITY (5).
        UnzipFileThread.setPriority(3);
        UnzipFileThread.start();
    }

    /**
     * Uses ZipFile for random access to the OBB archive and measures progress the same way as the
     * asset path.
     */
    protected Exception UnzipOBBFileThread(Context ctx, String strFileName, String strDestination) {
        reportUnpackingProgress(ctx, strFileName, "", 0.0f);
        Exception resultException = null;
        ZipFile zipFile = null;
        try {
            File obbFile = new File(getOBBDataPath(ctx), strFileName);
            long archiveLength = obbFile.length();
            long processedLength = 0;

            zipFile = new ZipFile(obbFile);
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            ZipEntry zipEntry = null;

            // On an archive with no entries, nextElement throws NoSuchElementException, which the
            // outer catch returns as the failure.
            zipEntry = enumeration.nextElement();

            while (zipEntry != null) {
                // 1. Get the Entry name and create a destination file
                String entryName = zipEntry.getName();
                File destFile = resolveEntryFile(strDestination, entryName);
                reportUnpackingProgress(ctx, strFileName, entryName, (float) processedLength / (float) archiveLength);

                if (zipEntry.isDirectory()) {
                    // if directory then create a new directory in uncompressed folder
                    destFile.mkdirs();

                } else {
                    InputStream entry = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                    UnpackSingleEntry(entry, destFile);
                    entry.close();
                }

                processedLength += zipEntry.getCompressedSize();

                // Past the last entry, nextElement throws; zipEntry then stays null and the loop
                // ends.
                zipEntry = null;
                try {
                    zipEntry = enumeration.nextElement();
                } catch (NoSuchElementException e) {

                }
            }
        } catch (Exception e) {
            resultException = e;
            Log.e(TAG, "UnzipOBBFileThread error! MSG: " + resultException.toString() + " " + resultException.getMessage());
        } finally {
            try {
                if (zipFile != null)
                    zipFile.close();
            } catch (IOException e) {

            }
        }
        return resultException;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. For example, destination /d/x with entry
     * "../y" resolves to /d/y and is rejected. Appending the separator keeps /d/xy from passing as
     * inside /d/x.
     */
    private static File resolveEntryFile(String strDestination, String entryName) throws IOException {
        File destDir = new File(strDestination);
        File destFile = new File(destDir, entryName);
        String destDirPath = destDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();
        if (!destFilePath.equals(destDirPath) && !destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return destFile;
    }

    /**
     * Deletes depth-first and reports one progress message per directory visited; results of
     * delete() are ignored. A child directory gets a second delete after the recursive call has
     * already removed it, which has no effect.
     */
    public void deleteDirectory(Context ctx, File path, String localPath) {
        if (path.isDirectory()) {
            reportErasingProgress(ctx, localPath);
            for (String child : path.list()) {
                File entry = new File(path, child);
                if (entry.isDirectory()) {
                    deleteDirectory(ctx, entry, localPath + File.separator + child);
                    entry.delete();
                } else {
                    entry.delete();
                }
            }
            path.delete();

        }
    }

    /**
     * Only resource-pack archives that resolve yield a container; everything else returns null and
     * is skipped.
     */
    @Override
    protected ResourceContainerInfo[] getResourceContainerInfoList(Context context) {
        List<ResourceContainerInfo> containersList = new LinkedList<ResourceContainerInfo>();
        for (BIRFile bir : BIRs) {
            ResourceContainerInfo cont = bir.getResourceContainer(context);
            if (cont != null)
                containersList.add(cont);
        }

        ResourceContainerInfo[] containersArray = new ResourceContainerInfo[containersList.size()];
        containersList.toArray(containersArray);

        return containersArray;
    }

    class BIRFile {
        private String mFileName;
        private boolean mResourcePack;
        private boolean mAPKExtension;

        public BIRFile(String Filename, boolean ResourcePack, boolean APKExtension) {
            mFileName = Filename;
            mResourcePack = ResourcePack;
            mAPKExtension = APKExtension;
        }

        /**
         * For example, if the asset is 5000 bytes and the signature holds 5000, it counts as
         * unpacked; if the asset is replaced by a 5200-byte one, the sizes differ and it is
         * unpacked again.
         */
        public boolean Unpacked(Context ctx) {
            if (mResourcePack)
                return true;

            long size = getArchiveSize(ctx, mFileName, mAPKExtension);
            long storedSize = getSignatureSize(ctx, mFileName, mAPKExtension);

            boolean unpacked = size > 0 && storedSize > 0 && size == storedSize;

            return unpacked;
        }

        public String getBIRFileName(Context ctx) {
            return mFileName;
        }

        public ResourceContainerInfo getResourceContainer(Context context) {
            if (mResourcePack) {
                try {
                    // An asset pack maps to a slice of the APK file itself: the asset's start
                    // offset and length within it, narrowed to int.
                    if (!mAPKExtension) {
                        AssetFileDescriptor afd = context.getAssets().openFd(mFileName);
                        ResourceContainerInfo container = new ResourceContainerInfo(
                                context.getPackageResourcePath(),
                                (int) afd.getStartOffset(), (int) afd.getLength()
                        );
                        afd.close();
                        return container;
                    } else {
                        // An OBB pack maps to its whole file in the OBB directory from offset 0. A
                        // missing or empty file is logged and gives null.
                        String ContainerPath = generateSaveFileName(context, mFileName);
                        long size = getArchiveSize(context, mFileName, mAPKExtension);
                        if (size > 0)
                            return new ResourceContainerInfo(ContainerPath, 0, (int) size);
                        else
                            Log.e(TAG, "APK extension " + mFileName + " not found!");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Each call builds and sends a new message; nothing is batched.
     */
    public void reportErasingProgress(final Context ctx, String sProcessingDirectory) {
        new PrepareResourcesHelper(ctx).setErasingProgress(sProcessingDirectory).send();
    }

    public void reportUnpackingProgress(final Context ctx, String sArchiveName, String sProcessingFile, float progress01) {
        new PrepareResourcesHelper(ctx).setUnpackingProgress(sArchiveName, sProcessingFile, progress01).send();
    }
}
