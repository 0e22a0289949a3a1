/*
 * Picks NexStar+ package files from Packages/Plus/ and hands them to MasterTask.installPackages in
 * the order updater, application variant, language bundle, non-localized bundle. program() reads
 * the first device's app info, then resolves the mount variant and the language bundle from the
 * Variant and Language config properties. SHOW opens a dialog that this thread polls until it
 * closes, and AUTO decides from app-info bytes, plus a device memory read for language.
 * getPackageFiles matches each required package ID to a file by name prefix. Any abort returns
 * null instead of an ErrorCode.
 */
package cfm;

import cfm.constant.PlusConstants;
import cfm.device.Device;
import cfm.device.Programmer;
import cfm.dialog.LanguageDialog;
import cfm.dialog.VariantDialog;
import cfm.viewer.MultiViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.jdesktop.application.ResourceMap;

import util.Array;
import util.ErrorCode;
import util.unsigned;

/**
 * Builds the NexStar+ package collection from Packages/Plus/ and has MasterTask.installPackages
 * load it onto the first device. Progress is reported on a separate thread.
 */
public class PlusProgrammer implements Programmer
{
    /**
     * Fetched from the MasterTask singleton once at construction; unlike the fields below they are
     * never re-read.
     */
    private final MasterTask mt = MasterTask.getInstance();
    private final BasicView basicView = mt.getBasicView();
    private final ResourceMap resourceMap = MasterTask.resourceMap;


    //items that need to be refreshed are put here.
    /////////////////////////
    private MultiViewer display;
    private List<Device> deviceList;
    private Properties config;
    private LanguageDialog ld;
    ///////////////////////////

    private File[] collection;

    public PlusProgrammer()
    {
        refreshRemoteVariables();
    }

    /**
     * Called by the constructor and again at the start of program(), so each run uses the display,
     * devices, config and language dialog that MasterTask holds at that moment.
     */
    private void refreshRemoteVariables()
    {
        display = mt.getDisplay();
        deviceList = mt.getDeviceList();
        config = MasterTask.config;
        ld = mt.getLd();
    }

    @Override
    public String getName()
    {
        return "NexStar+";
    }

    @Override
    public ErrorCode program()
    {
        // A relative path, so it resolves against the process working directory; a missing
        // directory makes listFiles return null, which is turned into an empty array below.
        File directory = new File("Packages/Plus/");

        refreshRemoteVariables();
        File[] availableFiles = directory.listFiles(MasterTask.cfmFileFilter);
        if (availableFiles == null)
        {
            availableFiles = new File[0];
        }

        // Only the first device in the list is programmed; a null entry ends the run with a null
        // result.
        Device device = deviceList.get(0);
        if (device==null)
        {
            return null;
        }

        display.println("reading app info");
        byte[] appInfoData = device.readAppInfo();

        if (appInfoData==null)
        {
            display.println("error reading app info.  aborting package installation");
            return null;
        }

        // The non-localized bundle is fixed and does not depend on the variant or language choice.
        PlusConstants.PackageID[] installedNonLocalized = PlusConstants.PLUS_NONLOCALIZED_BUNDLE;
        File[] nonLocalizedFiles = getPackageFiles(installedNonLocalized, availableFiles);

        String selection = config.getProperty("Variant");

        // SHOW blocks this thread, checking once a second until the dialog is hidden; an interrupt
        // hides it, sets the error icon and returns null.
        if (selection.equals("SHOW"))
        {
            mt.showVariantDialog();
            VariantDialog vd = mt.getVd();

            while (vd.isVisible())
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ex)
                {
                    vd.setVisible(false);
                    display.println("MT was interrupted waiting for Variant Dialog");
                    basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
                    return null;
                }
            }
            // selectButtonPressed false means the dialog was closed without a choice, which aborts
            // the run.
            if (!vd.selectButtonPressed)
            {
                display.println("User aborted programming by closing Variant Dialog");
                basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
                return null;
            }

            mt.hideVariantDialog();
            if (vd.selectAltAzRB.isSelected())
            {
                selection = "AAM";
            }
            else
            {
                selection = "GEM";
            }
        }
        // AUTO decides from app-info bytes: if byte 10 is 20, byte 0 equal to 0x66 gives GEM and
        // anything else AAM; otherwise byte 13 equal to 0x04 gives AAM and anything else GEM. For
        // example, bytes 10=21 and 13=0x04 give AAM.
        if (selection.equals("AUTO"))
        {
            // auto load
            if (unsigned.toInt(appInfoData[10]) == 20)
            {
                if (unsigned.toInt(appInfoData[0]) == 0x66)
                {
                    selection = "GEM";
                }
                else
                {
                    selection = "AAM";
                }
            }
            else
            {
                if (unsigned.toInt(appInfoData[13]) == 0x04)
                {
                    selection = "AAM";
                }
                else
                {
                    selection = "GEM";
                }
            }
        }
        
        PlusConstants.PackageID[] installedVariant;
        // Any value other than AAM, including an unrecognized config string, selects the GEM
        // package list.
        if (selection.equals("AAM"))
        {
            installedVariant = PlusConstants.PLUS_APP_AAM;
        }
        else
        {
            installedVariant = PlusConstants.PLUS_APP_GEM;
        }
        File[] appFile = getPackageFiles(installedVariant, availableFiles);

        selection = config.getProperty("Language");

        // Uses the same one-second polling wait as the variant dialog; the radio buttons map to
        // AUTO, ALPHABET or ASIAN, and AUTO is then resolved just below.
        if (selection.equals("SHOW"))
        {
            mt.showLanguageDialog();

            while (ld.isVisible())
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ex)
                {
                    ld.setVisible(false);
                    display.println("MT was interrupted waiting for Language Dialog");
                    basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
                    return null;
                }
            }
            if (!ld.selectButtonPressed)
            {
                display.println("User aborted programming by closing Language Dialog");
                basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
                return null;
            }

            mt.hideLanguageDialog();
            if (ld.automaticRB.isSelected())
            {
                selection = "AUTO";
            }
            else if (ld.selectAlphabetRB.isSelected())
            {
                selection = "ALPHABET";
            }
            else
            {
                selection = "ASIAN";
            }
        }
        // When byte 10 is 20, no memory read is made; otherwise 16 bytes at 0x120000 are read, and
        // byte 3 matching PLUS_TEXT_JA's dbNumber selects ASIAN.
        if (selection.equals("AUTO"))
        {
            // auto load
            if (unsigned.toInt(appInfoData[10]) == 20)
            {
                selection = "ALPHABET";
            }
            else
            {
                display.println("reading TextDB info");
                byte[] textInfoData = device.read(0x120000, 16);
                
                if (textInfoData==null)
                {
                    display.println("error reading TextDB info.  aborting package installation");
                    return null;
                }

                if (unsigned.toInt(textInfoData[3]) == PlusConstants.PackageID.PLUS_TEXT_JA.dbNumber)
                {
                    selection = "ASIAN";
                }
                else
                {
                    selection = "ALPHABET";
                }
            }
        }
        PlusConstants.PackageID[] installedLanguages;
        if (selection.equals("ALPHABET"))
        {
            installedLanguages = PlusConstants.ALPHABET_LANGUAGE_BUNDLE;
        }
        else
        {
            installedLanguages = PlusConstants.ASIAN_LANGUAGE_BUNDLE;
        }
        File[] languageFiles = getPackageFiles(installedLanguages, availableFiles);

        File[] bootFile = getPackageFiles(PlusConstants.PLUS_UPDATER, availableFiles);

        // Checked only when online. In that mode getPackageFiles already throws on a missing
        // package, so a null here means a lookup matched nothing at all.
        if (!mt.isWorkOffline() && (bootFile == null || appFile == null || languageFiles == null || nonLocalizedFiles == null))
        {
            display.println("mandatory files are missing for NexStar+ update");
            basicView.taskTextLabel.setText("Insuffient files: no update attempted");
            return null;
        }
        // This order becomes the install order given to installPackages, and its ErrorCode becomes
        // this method's result.
        collection = Array.concatenateAll(bootFile, appFile, languageFiles, nonLocalizedFiles);
        return mt.installPackages(collection);
    }

    /**
     * Maps each required package ID to one file whose name starts with its dbName. Files are
     * scanned from the end, so the last matching file in availableFiles wins. Online, a missing
     * package is printed and then throws IllegalArgumentException; offline it is only printed and
     * skipped.
     */
    public File[] getPackageFiles(PlusConstants.PackageID[] requiredPackages, File[] availableFiles)
    {
        File[] result = {null};
        ArrayList<File> fileList = new ArrayList<File>();
        int filesLength = availableFiles.length;
        int requiredPackageCount = requiredPackages.length;

        for (int packagIndex=0; packagIndex<requiredPackageCount; packagIndex++)
        {
            // Scans backwards; a match sets fileIndex to -1 so the check after the loop can tell a
            // found package from an exhausted scan, where fileIndex ends at 0.
            int fileIndex = filesLength;
            while (fileIndex > 0)
            {
                fileIndex--;
                if (availableFiles[fileIndex].getName().startsWith(requiredPackages[packagIndex].dbName))
                {
                    fileList.add(availableFiles[fileIndex]);
                    fileIndex = -1;  // marks the package as found
                    break;
                }
            }
            if (fileIndex != -1)
            {
                String s = "Required package:" + requiredPackages[packagIndex].dbName+
                        " was not found in availableFiles: " + "\n" + Arrays.toString(availableFiles);
                display.println(s);

                if (!mt.isWorkOffline())
                {
                    throw new IllegalArgumentException(s);
                }
            }
        }
        // Returns null rather than an empty array when nothing matched; result has length 1, so a
        // single match comes back in that array and several in a new one.
        return (fileList.isEmpty()?null:fileList.toArray(result));
    }
}
