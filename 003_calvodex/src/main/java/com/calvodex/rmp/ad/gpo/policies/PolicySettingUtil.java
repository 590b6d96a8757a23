package com.calvodex.rmp.ad.gpo.policies;

import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.util.RmpPaths;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Files of the group policy templates: administrative templates (.admx, with their language
 * files .adml) uploaded to describe custom policy settings.
 */
public class PolicySettingUtil {

    /** Folder where the uploaded custom templates are kept. */
    private static final String CUSTOM_TEMPLATES = RmpPaths.RMP_ROOT_DIR + File.separator + "conf" + File.separator + "gpo" + File.separator + "custom";

    /** Files of the folder with the extension (without the dot, any case); empty when the folder cannot be read. */
    public static File[] finder(String directory, final String extension) {
        File[] files = new File(directory).listFiles((dir, name) -> name.toLowerCase().endsWith("." + extension.toLowerCase()));
        return files == null ? new File[0] : files;
    }

    /**
     * Takes the templates of the folder: every .admx file and the .adml files of its language
     * sub folders are copied to the custom templates folder. Returns how many .admx were taken.
     */
    public static int readAdmlFile(String path) {
        if (path == null || path.trim().isEmpty()) {
            return 0;
        }
        File source = new File(path);
        File target = new File(CUSTOM_TEMPLATES);
        int count = 0;
        try {
            target.mkdirs();
            for (File admx : finder(source.getPath(), "admx")) {
                Files.copy(admx.toPath(), new File(target, admx.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                count++;
            }
            File[] languages = source.listFiles(File::isDirectory);
            if (languages != null) {
                for (File language : languages) {
                    File languageTarget = new File(target, language.getName());
                    for (File adml : finder(language.getPath(), "adml")) {
                        languageTarget.mkdirs();
                        Files.copy(adml.toPath(), new File(languageTarget, adml.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException e) {
            LogWriter.gpo.severe("PolicySettingUtil.readAdmlFile " + path + " : " + e);
        }
        LogWriter.gpo.info("PolicySettingUtil.readAdmlFile " + path + " : " + count + " templates");
        return count;
    }
}
