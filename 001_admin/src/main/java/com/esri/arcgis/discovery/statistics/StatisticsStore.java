package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The statistics that this machine's services logged in a folder: one <code>.stats</code> file per service,
 * named by the URL-encoded service name, each line <code>&lt;time&gt; STAT &lt;code&gt; &lt;value&gt;</code>.
 * These are usage statistics; no instance or lifecycle statistics are logged.
 */
public class StatisticsStore {

    private final File dir;
    private Logger logger = null;

    /**
     * @throws IOException if the folder is not there
     */
    public StatisticsStore(String dir) throws IOException {
        this.dir = new File(dir);
        if (!this.dir.isDirectory())
            throw new IOException("There is no statistics folder " + dir);
    }

    /**
     * Gives the store a logger for the lines it cannot read.
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Returns a reader of each service's statistics of the type.
     */
    public List<StatisticsReader> getReaders(StatType type) throws IOException {
        List<StatisticsReader> readers = new ArrayList<StatisticsReader>();
        File[] files = dir.listFiles((folder, name) -> name.endsWith(LoggerFactory.STATS_SUFFIX));
        if (type != StatType.USAGE_STAT || files == null)
            return readers;
        SimpleDateFormat time = new SimpleDateFormat(Logger.TIME_PATTERN);
        for (File file : files) {
            List<StatisticsReader.Entry> entries = new ArrayList<StatisticsReader.Entry>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.split(" ", 4);
                if (parts.length < 3 || !"STAT".equals(parts[1]))
                    continue;
                try {
                    entries.add(new StatisticsReader.Entry(time.parse(parts[0]).getTime(), Integer.parseInt(parts[2]),
                            parts.length > 3 ? parts[3] : ""));
                } catch (ParseException | NumberFormatException e) {
                    if (logger != null)
                        logger.debug("Unreadable statistics line in " + file + ": " + line);
                }
            }
            if (!entries.isEmpty()) {
                String name = file.getName();
                readers.add(new StatisticsReader(AGSIPUtil.getFQLocalHost(),
                        URLDecoder.decode(name.substring(0, name.length() - LoggerFactory.STATS_SUFFIX.length()), StandardCharsets.UTF_8), entries));
            }
        }
        return readers;
    }
}
