/*
 * Builds one local text-extraction environment and keeps it for reuse. The constructor copies a
 * zipped resource bundle from the registered file system into a fresh local temp directory and
 * unpacks it. For a two-pass solution it also copies external dictionaries, then configures and
 * initialises an SPSSTextExtractor rooted in the matching subdirectory. When one-pass work is
 * involved it also loads synonym rules and concept typing from SPSSML and type files. The
 * extractor, dictionary, synonym manager and typing applier are read through getters.
 * nbAttachedMappers is a counter that ExtractionEnvirProvider maintains, and release() tears
 * everything down and clears the static AQL managers, which the constructor also clears on entry.
 */
package com.qualara.ta;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StaticFollowLeadManagerForAQL;
import com.ibm.spss.textanalytics.StaticLeadTypeManagerForAQL;
import com.ibm.spss.textanalytics.extractor.ConceptTypingApplier;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.synorules.SynoRulesManagerFactory;
import com.ibm.spss.textanalytics.utils.FileUtils;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.ibm.spss.textanalytics.utils.ZipUtils;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.ta.common.TAProperties;
import com.qualara.ta.common.TASummary;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExtractionEnvir {

    private static final Logger log = LogManager.getLogger(ExtractionEnvir.class);
    private SPSSTextExtractor extractor;
    private Dictionary dictionary = null;
    private SynoRulesManager synoRulesManager = null;
    private ConceptTypingApplier conceptTypingApplier = null;
    /**
     * Number of mappers sharing this environment; it starts at zero and changes only through
     * setNbAttachedMappers, which the provider uses to attach and detach.
     */
    private int nbAttachedMappers = 0;
    /**
     * Compared against "TLASimulation" and "TRRGetToken", both here (to skip the Japanese bin
     * copy) and in the provider (to keep the environment alive after the last detach).
     */
    private String sessionName;

    /**
     * Steps run in a fixed order: clear the AQL managers, unpack the bundle, copy dictionaries,
     * initialise the extractor against the chosen subdirectory, then load synonyms and typing. The
     * mode argument can be overridden to concept on the way. Every failure, checked or unchecked,
     * is logged and rethrown as ExtractorException.
     */
    public ExtractionEnvir(String tadsReadyZipHdfsLocation, TAProperties.ExtractionSolution currentPass, String mode, Language lang,
        TAProperties.ExtractionSolution extractionSolution, String sessionName, String localFinalRepositoryPath,
        String inputSpssmlLocation, Path hdfsExtDictsPath, String inputTypeBaseLocation, String inputTypeUserLocation) throws ExtractorException {
        try {
            // initialization from XTR phase (extractor) and TLA Phase (synonyms and typing)
            FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);
            this.sessionName = sessionName;
            String tadsLocalPath = null;

            // clear the static AQL managers
            StaticFollowLeadManagerForAQL.clearIfSingle();
            StaticLeadTypeManagerForAQL.clearIfSingle();
            // Start time shared by both elapsed-time log lines below, so the second one covers the
            // whole construction.
            Date date = new Date();
            // Created for the language on every construction, whatever the other arguments are.
            dictionary = new Dictionary(lang);
            // When no bundle location is given, the download and unzip are skipped and
            // tadsLocalPath stays null.
            if (tadsReadyZipHdfsLocation != null) {
                String workingDirectory = TAProperties.LOCAL_FS_TEMP_DIR;
                String tadsReadyZipHdfsFullPath = tadsReadyZipHdfsLocation + File.separator
                        + "tads_ready.zip";

                // creation of environment
                tadsLocalPath = workingDirectory + "/xtr-mapper-tads-" + sessionName + "-" + UUID.randomUUID();
                // The random UUID suffix gives each construction its own directory, e.g. session
                // S1 yields <tempdir>/xtr-mapper-tads-S1-<uuid>/tads_ready.zip, so two
                // environments for one session do not write into the same folder.
                String tadsReadyLocalZipLocation = tadsLocalPath + File.separator + "tads_ready.zip";
                if (log.isEnabled(Level.INFO)) {
                    log.info("extraction mapper working directory=" + tadsLocalPath);
                }
                File file = new File(tadsLocalPath);
                // Parent folders must exist before the FileOutputStream below can create the zip
                // file.
                file.mkdirs();

                // local download of tads zip
                OutputStream tadsReadyLocalZipOuputStream = new BufferedOutputStream(
                    new FileOutputStream(tadsReadyLocalZipLocation));
                InputStream tadsReadyHdfsZipInputStream = new BufferedInputStream(fs.readFile(new Path(tadsReadyZipHdfsFullPath)));
                // Buffer size comes from config key read.buffer.size, defaulting to 1024 bytes.
                IOUtils.copyStream(tadsReadyHdfsZipInputStream, tadsReadyLocalZipOuputStream,
                    Config.getInt("read.buffer.size", 1024), true);
                // Both streams are closed before unzipping so the local zip is fully flushed to
                // disk when doUnzip reads it.
                IOUtils.close(new Closeable[]{tadsReadyHdfsZipInputStream});
                IOUtils.close(new Closeable[]{tadsReadyLocalZipOuputStream});

                // unzip local tads
                ZipUtils.doUnzip(tadsReadyLocalZipLocation, tadsLocalPath);
            }

            // For 2-Pass, we need to retrieve externalDict on the local disk.
            if (extractionSolution.equals(TAProperties.ExtractionSolution.do2pass)) {

                // paths for dictionary ressources which have been copied from HDFS to local
                Path hdfsConceptsExtDictsPath = hdfsExtDictsPath.appendPart("concept"
                        + "_" + lang.name());
                // Local target is <bundle>/idx/textAnalytics/externalDicts/concept_X for a
                // language whose enum name is X, matching the remote folder name built just above.
                Path localConceptsExtDictsPath = new Path(tadsLocalPath).appendPart("idx")
                        .appendPart("textAnalytics")
                        .appendPart("externalDicts")
                        .appendPart("concept" + "_" + lang.name());

                Path hdfsCoreExtDictsPath = hdfsExtDictsPath.appendPart("core" + "_" + lang.name());
                Path localCoreExtDictsPath = new Path(tadsLocalPath).appendPart("idx")
                        .appendPart("textAnalytics")
                        .appendPart("externalDicts")
                        .appendPart("core" + "_" + lang.name());

                // cleaning first
                FileUtils.deletePath(localConceptsExtDictsPath.asString(), true);
                FileUtils.deletePath(localCoreExtDictsPath.asString(), true);
                // Deleting and then recreating both folders leaves them empty, so only files
                // copied in this run are present.
                File f = new File(localConceptsExtDictsPath.asString());
                f.mkdirs();
                f = new File(localCoreExtDictsPath.asString());
                f.mkdirs();

                // Only a do2pass current pass fills the folders and moves the root to idx;
                // otherwise the root is xtr and mode is forced to concept, while the emptied
                // folders stay in place.
                if (currentPass == TAProperties.ExtractionSolution.do2pass) {

                    if (fs.exists(hdfsConceptsExtDictsPath) == false) {
                        // no external dictionnaries for current extraction, but
                        // we keep code to be tolerant
                        fs.createFolder(hdfsConceptsExtDictsPath, true);
                    }
                    // Copies each file listed in the remote folder; a folder that was just created
                    // has no entries, so nothing is copied.
                    copyHdfsDirectoryToLocal(hdfsConceptsExtDictsPath, localConceptsExtDictsPath);

                    if (fs.exists(hdfsCoreExtDictsPath) == false) {
                        // no external dictionnaries for current extraction, but
                        // we keep code to be tolerant
                        fs.createFolder(hdfsCoreExtDictsPath, true);
                    }

                    copyHdfsDirectoryToLocal(hdfsCoreExtDictsPath, localCoreExtDictsPath);
                    // getSessionName returns the field set at the start of the constructor, so
                    // this check sees the constructor's sessionName argument.
                    if ((lang.name().equalsIgnoreCase("ja")) && !getSessionName().equals("TLASimulation") && !getSessionName().equals("TRRGetToken")) {

                        // first we need to find a path with zip Tads, so we get the temporary repository and we go two level up
                        Path taEnvirPath = new Path(localFinalRepositoryPath).dropLast().dropLast();
                        // Worked example: with localFinalRepositoryPath /a/b/c/d, two dropLast
                        // calls give /a/b, so the source becomes
                        // /a/b/tmp/tadirector-tads-<session>/tads/idx/textAnalytics/bin.
                        Path sourceTadsPath = taEnvirPath.appendPart("tmp").appendPart("tadirector-tads-" + sessionName).appendPart("tads").appendPart("idx").appendPart("textAnalytics").appendPart("bin");

                        Path destTadsPath = new Path(tadsLocalPath).appendPart("idx").appendPart("textAnalytics").appendPart("bin");
                        if (log.isEnabled(Level.INFO)) {
                            log.info("update concept_ja.tams for mode=" + mode + " currentPass=" + currentPass.toString() + " from path=" + sourceTadsPath.asString() + " to path=" + destTadsPath.asString());
                        }
                        // Files in the local bin folder are overwritten by name from the source
                        // listing, which is read through the registered file system provider.
                        copyHdfsDirectoryToLocal(sourceTadsPath, destTadsPath);
                    }
                    // The extractor root becomes the unpacked idx folder, which holds the
                    // externalDicts and bin folders filled above.
                    tadsLocalPath = tadsLocalPath + "/idx";
                } else { // currentPass == ExtractionSolution.do1pass
                    tadsLocalPath = tadsLocalPath + "/xtr";
                    // Overrides the caller's mode so that initExtractor passes concept to
                    // setExtract and the log line below reports concept.
                    mode = "concept";
                }
            } else { // extractionSolution == ExtractionSolution.do1pass
                // One-pass solutions never touch external dictionaries and always root the
                // extractor at xtr.
                tadsLocalPath = tadsLocalPath + "/xtr";
            }
            if (log.isEnabled(Level.INFO)) {
                log.info("init extractor with  mode=" + mode + " currentPass=" + currentPass.toString() + " path=" + tadsLocalPath);
            }
            extractor = initExtractor(currentPass, mode, lang, tadsLocalPath, localFinalRepositoryPath);
            if (log.isEnabled(Level.INFO)) {
                log.info("init extractor completed in " + TimeUtil.getElapsedTime(date));
            }
            // Synonyms and typing are loaded when either the solution or the current pass is
            // do1pass; when both are do2pass, synoRulesManager and conceptTypingApplier stay null.
            if ((extractionSolution == TAProperties.ExtractionSolution.do1pass) || (currentPass == TAProperties.ExtractionSolution.do1pass)) {
                // load synonym rules and concept typing
                InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(inputSpssmlLocation)));
                SPSSMLRawBean bean = SPSSMLUtils.loadSPSSML(inputSpssmlStream);
                // The stream is closed right after loading; initConceptTypingApplier opens the
                // same location again on its own.
                IOUtils.close(new Closeable[]{inputSpssmlStream});
                // No term normalizer is supplied, so the rules are initialised from the bean
                // alone.
                initSynonymRulesManager(bean, lang, (TermNormalizer) null);

                initConceptTypingApplier(inputSpssmlLocation, inputTypeBaseLocation, inputTypeUserLocation, lang);

            }
            if (log.isEnabled(Level.INFO)) {
                log.info("Extractor initialisation (entire initialisation) completed in " + TimeUtil.getElapsedTime(date));
            }
        } catch (GrouperException e) {
            if (log.isEnabled(Level.ERROR)) {
                log.error("ExtractionEnvir creation error: " + e.getMessage());
            }
            throw new ExtractorException(e);
        } catch (SPSSMLHelperException e) {
            if (log.isEnabled(Level.ERROR)) {
                log.error("ExtractionEnvir creation error: " + e.getMessage());
            }
            throw new ExtractorException(e);
        } catch (IOException e) {
            if (log.isEnabled(Level.ERROR)) {
                log.error("ExtractionEnvir creation error: " + e.getMessage());
            }
            throw new ExtractorException(e);
        } catch (Exception e) {
            if (log.isEnabled(Level.ERROR)) {
                log.error("ExtractionEnvir creation error: " + e.getMessage());
            }
            throw new ExtractorException(e);
        }
    }

    /**
     * Read and written by ExtractionEnvirProvider; this class never changes the count itself.
     */
    public int getNbAttachedMappers() {
        return nbAttachedMappers;
    }

    public void setNbAttachedMappers(int nbAttachedMappers) {
        this.nbAttachedMappers = nbAttachedMappers;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    /**
     * Builds a new extractor with tadsPath as root, the local repository as Lucene path, a single
     * language module and no compilation. It then initialises it and appends the timing line to
     * the TASummary stored under that repository.
     */
    private SPSSTextExtractor initExtractor(TAProperties.ExtractionSolution currentPass, String mode, Language lang, String tadsPath,
        String localFinalRepositoryPath) throws ExtractorException {
        Date date = new Date();
        List<String> summary = new ArrayList<>();
        SPSSTextExtractor textExtractor = new SPSSTextExtractor();
        textExtractor.setRootDir(tadsPath);
        textExtractor.setLucenePath(localFinalRepositoryPath);
        String[] langModules = new String[1];
        langModules[0] = lang.name();
        textExtractor.setModuleLangs(langModules);
        textExtractor.setCompil(com.ibm.spss.textanalytics.extractor.SPSSTextExtractor.CompilationMode.none);
        // Case is ignored in the test, but the mode string is passed on exactly as given; any
        // other value extracts "all", e.g. "Concept" passes "Concept" and "text" passes "all".
        if (mode.equalsIgnoreCase("concept")) {
            textExtractor.setExtract(mode);
        } else {
            textExtractor.setExtract("all");
        }
        // Indexing mode is switched on only for a do2pass current pass and is left at the
        // extractor's default otherwise.
        if (currentPass == TAProperties.ExtractionSolution.do2pass) {
            textExtractor.setIndexingMode(true);
        }

        if (log.isEnabled(Level.INFO)) {
            log.info("starting extractor initialisation...");
        }
        textExtractor.init();
        summary.add("Extractor Initialisation for mode=" + mode + " completed in " + TimeUtil.getElapsedTime(date));
        if (log.isEnabled(Level.INFO)) {
            // Logs the entry just added, which is the last element of the list.
            log.info(summary.get(summary.size() - 1));
        }
        // The summary is written only after init() returns, so a failed initialisation records no
        // timing line.
        TASummary.addSummary(summary, localFinalRepositoryPath);

        return textExtractor;
    }

    public SPSSTextExtractor getExtractor() {
        return extractor;
    }

    public void setExtractor(SPSSTextExtractor extractor) {
        this.extractor = extractor;
    }

    /**
     * The dictionary is only created empty here for the language; nothing in this class fills it.
     */
    public com.ibm.spss.textanalytics.grouping.Dictionary getDictionary() {
        return dictionary;
    }

    public void setDictionary(com.ibm.spss.textanalytics.grouping.Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    public SynoRulesManager getSynoRulesManager() {
        return synoRulesManager;
    }

    public void setSynoRulesManager(SynoRulesManager synoRulesManager) {
        this.synoRulesManager = synoRulesManager;
    }

    public ConceptTypingApplier getConceptTypingApplier() {
        return conceptTypingApplier;
    }

    public void setConceptTypingApplier(ConceptTypingApplier conceptTypingApplier) {
        this.conceptTypingApplier = conceptTypingApplier;
    }

    /**
     * The factory picks the manager for the language, and the manager is then filled from the
     * SPSSML bean loaded by the constructor.
     */
    private void initSynonymRulesManager(SPSSMLRawBean bean, Language lang, TermNormalizer termNormalizer)
        throws GrouperException {
        synoRulesManager = SynoRulesManagerFactory.createSynoRulesManager(lang);
        synoRulesManager.initFromSPSSML(bean, termNormalizer);
    }

    /**
     * Opens three streams from the file system provider and passes them together to
     * initWithXtrEnvir, closing each one only after that call returns.
     */
    private void initConceptTypingApplier(String inputSpssmlLocation, String inputTypeBaseLocation, String inputTypeUserLocation, Language lang) {

        FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);

        conceptTypingApplier = new ConceptTypingApplier();

        InputStream inputSpssmlStream = new BufferedInputStream(fs.readFile(new Path(inputSpssmlLocation)));

        InputStream inputTypeBaseStream = new BufferedInputStream(fs.readFile(new Path(inputTypeBaseLocation)));

        InputStream inputTypeUserStream = new BufferedInputStream(fs.readFile(new Path(inputTypeUserLocation)));

        conceptTypingApplier.initWithXtrEnvir(inputSpssmlStream, inputTypeBaseStream, inputTypeUserStream, lang.name());

        IOUtils.close(new Closeable[]{inputSpssmlStream});
        IOUtils.close(new Closeable[]{inputTypeBaseStream});
        IOUtils.close(new Closeable[]{inputTypeUserStream});
    }

    /**
     * Each target file keeps the last path part of its listed source, e.g. remote <dir>/a.dic is
     * written to <local>/a.dic.
     */
    private void copyHdfsDirectoryToLocal(Path hdfsdictsPath, Path localdictsPath) throws IOException {
        FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);

        List<Path> lexternalDicts = fs.readFolder(hdfsdictsPath);
        // Copy each file of the folder into the local directory
        for (Path externalDict : lexternalDicts) {
            // The source path is rebuilt from the folder plus the entry name instead of using the
            // listed path directly.
            copyHdfsFileToLocal(hdfsdictsPath.appendPart(externalDict.lastPart()), localdictsPath.appendPart(externalDict.lastPart()));
        }
    }

    private void copyHdfsFileToLocal(Path hdfsfilePath, Path localfilePath) throws IOException {
        FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);

        // The output file is created or truncated, so a second copy into the same local path
        // replaces the first.
        OutputStream dictOuputStream = new BufferedOutputStream(new FileOutputStream(localfilePath.asString()));
        InputStream dictInputStream = new BufferedInputStream(fs.readFile(hdfsfilePath));

        // Uses the same read.buffer.size setting, default 1024, as the bundle download.
        IOUtils.copyStream(dictInputStream, dictOuputStream, Config.getInt("read.buffer.size", 1024), true);

        IOUtils.close(new Closeable[]{dictInputStream});
        IOUtils.close(new Closeable[]{dictOuputStream});
    }

    /**
     * A failing extractor.release() is only logged, so the references and static AQL managers are
     * still cleared afterwards. extractor must be non-null on entry, since it is dereferenced
     * first.
     */
    public void release() {

        try {
            extractor.release();
        } catch (ExtractorException e) {
            if (log.isEnabled(Level.ERROR)) {
                log.error("error when release SpssTextExtractor", e);
            }
        }
        extractor = null;
        // Clearing the static AQL managers again keeps the next environment built in this JVM from
        // seeing this one's entries.
        StaticFollowLeadManagerForAQL.clearIfSingle();
        StaticLeadTypeManagerForAQL.clearIfSingle();
        conceptTypingApplier = null;
        synoRulesManager = null;
        dictionary = null;
    }
}
