/*
 * Keeps a static registry of ExtractionEnvir instances keyed by bundle location and current pass,
 * and counts the mappers using each one. createExtractionEnvir builds an environment and registers
 * it. attachMapper either increments the count or discards an idle, out-of-date entry.
 * detachMapper decrements the count and, when it reaches zero, releases and unregisters the entry
 * unless the session is TLASimulation or TRRGetToken. Callers are expected to create, then attach,
 * then detach.
 */
package com.qualara.ta;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.qualara.ta.common.TAProperties;
import com.qualara.utilities.path.Path;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExtractionEnvirProvider {

    /**
     * Map key: two ids are equal when their location strings match and their pass enum names
     * match; hashCode XORs the same two string hashes, so it stays consistent with equals.
     */
    static class ExtractionEnvirId {

        private String tadsReadyZipHdfsLocation;
        private TAProperties.ExtractionSolution currentPass;

        public ExtractionEnvirId(String tadsReadyZipHdfsLocation, TAProperties.ExtractionSolution currentPass) {
            this.tadsReadyZipHdfsLocation = tadsReadyZipHdfsLocation;
            this.currentPass = currentPass;
        }

        @Override
        public int hashCode() {
            return tadsReadyZipHdfsLocation.hashCode() ^ currentPass.name().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ExtractionEnvirId)) {
                return false;
            }
            ExtractionEnvirId id = (ExtractionEnvirId) obj;
            return tadsReadyZipHdfsLocation.equals(id.tadsReadyZipHdfsLocation) && currentPass.name().equals(id.currentPass.name());
        }

    }

    private static final Logger log = LogManager.getLogger(ExtractionEnvirProvider.class);
    /**
     * One static map shared by every caller; put replaces any environment already stored under the
     * same key.
     */
    static Map<ExtractionEnvirId, ExtractionEnvir> mapKeyToExtractionEnvir = new HashMap<>();

    /**
     * Returns null when nothing is registered for this location and pass.
     */
    public static ExtractionEnvir getExtractionEnvir(String tadsReadyZipHdfsLocation, TAProperties.ExtractionSolution currentPass) {
        ExtractionEnvir extractionEnvir = mapKeyToExtractionEnvir.get(new ExtractionEnvirId(tadsReadyZipHdfsLocation, currentPass));

        return extractionEnvir;
    }

    public static ExtractionEnvir attachMapper(String tadsReadyZipHdfsLocation, TAProperties.ExtractionSolution currentPass, SPSSTextExtractor.CompilationMode taCompilMode) {
        ExtractionEnvir extractionEnvir = getExtractionEnvir(tadsReadyZipHdfsLocation, currentPass);
        if (extractionEnvir == null) {
            if (log.isEnabled(Level.DEBUG)) {
                log.debug("mapper attaches shared ExtractionEnvir(" + tadsReadyZipHdfsLocation + "/" + currentPass + ") : failed (not found)");
            }
            return null;
        }
        int nbMappers = extractionEnvir.getNbAttachedMappers();
        // An idle environment is dropped when compilation is requested (any mode other than none),
        // and the caller gets null and must create a new one. While mappers are attached, it is
        // reused whatever the mode.
        if (nbMappers == 0 && taCompilMode != SPSSTextExtractor.CompilationMode.none) {
            if (log.isEnabled(Level.INFO)) {
                log.info("release SpssTextExtractor shared by mappers (not uptodate)");
            }
            extractionEnvir.release();
            mapKeyToExtractionEnvir.remove(new ExtractionEnvirId(tadsReadyZipHdfsLocation, currentPass));
            return null;
        }
        // Example: a count of 0 with mode none becomes 1, and a second attach makes it 2.
        extractionEnvir.setNbAttachedMappers(extractionEnvir.getNbAttachedMappers() + 1);
        if (log.isEnabled(Level.INFO)) {
            log.info("mapper attaches shared ExtractionEnvir(" + tadsReadyZipHdfsLocation + "/" + currentPass + ") : total=" + extractionEnvir.getNbAttachedMappers());
        }

        return extractionEnvir;
    }

    public static void detachMapper(String tadsReadyZipHdfsLocation, TAProperties.ExtractionSolution currentPass) {
        ExtractionEnvir extractionEnvir = getExtractionEnvir(tadsReadyZipHdfsLocation, currentPass);
        if (extractionEnvir == null) {
            if (log.isEnabled(Level.WARN)) {
                log.warn("mapper detaches shared ExtractionEnvir(" + tadsReadyZipHdfsLocation + "/" + currentPass + ") failed (not found)");
            }
            return;
        }
        int nbMappers = extractionEnvir.getNbAttachedMappers();
        // Detaching at zero only warns, so the count never drops below zero.
        if (nbMappers == 0) {
            if (log.isEnabled(Level.WARN)) {
                log.warn("mapper detaches shared ExtractionEnvir(" + tadsReadyZipHdfsLocation + "/" + currentPass + ") no more mapper attached");
            }
            return;
        }
        if (log.isEnabled(Level.INFO)) {
            log.info("mapper detaches shared SpssTextExtractor(" + tadsReadyZipHdfsLocation + "/" + currentPass + ") : total=" + extractionEnvir.getNbAttachedMappers());
        }
        // Example: 2 becomes 1 and the environment stays; 1 becomes 0, which triggers the release
        // check below.
        extractionEnvir.setNbAttachedMappers(extractionEnvir.getNbAttachedMappers() - 1);
        nbMappers = extractionEnvir.getNbAttachedMappers();
        if (nbMappers == 0) {
            // release closes the extractor for current extractionEnvir but not in sessions TLASimulation and TRRGetToken,
            // to speed up these sessions.
            if (extractionEnvir.getSessionName().equals("TLASimulation") || extractionEnvir.getSessionName().equals("TRRGetToken")) {
                if (log.isEnabled(Level.INFO)) {
                    log.info("keep ExtractionEnvir(" + tadsReadyZipHdfsLocation + "/" + currentPass + ")  for TLASimulation/TRRGetToken Speed improvement");
                }
            } else {
                if (log.isEnabled(Level.INFO)) {
                    log.info("release SpssTextExtractor shared by mappers");
                }
                // The entry is removed after release, so a later getExtractionEnvir for this key
                // returns null.
                extractionEnvir.release();
                mapKeyToExtractionEnvir.remove(new ExtractionEnvirId(tadsReadyZipHdfsLocation, currentPass));
            }
        }
    }

    /**
     * The environment is fully built before it is stored, so if the constructor throws, nothing is
     * registered. Only location and pass form the key, so the other arguments do not distinguish
     * entries.
     */
    public static void createExtractionEnvir(String tadsReadyZipHdfsLocation, TAProperties.ExtractionSolution currentPass, String mode, Language lang,
        TAProperties.ExtractionSolution extractionSolution, String sessionName, String localFinalRepositoryPath,
        String inputSpssmlLocation, Path hdfsExtDictsPath, String inputTypeBaseLocation, String inputTypeUserLocation) throws ExtractorException {

        ExtractionEnvir extractionEnvir = new ExtractionEnvir(tadsReadyZipHdfsLocation, currentPass, mode, lang,
            extractionSolution, sessionName, localFinalRepositoryPath,
            inputSpssmlLocation, hdfsExtDictsPath, inputTypeBaseLocation, inputTypeUserLocation);
        mapKeyToExtractionEnvir.put(new ExtractionEnvirId(tadsReadyZipHdfsLocation, currentPass), extractionEnvir);
    }
}
