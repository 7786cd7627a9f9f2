package com.qualara.ta;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ta.common.TAProperties;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * the extraction envir provider is responsible to provide the shared extraction envir
 * for a given tads location and pass
 *
 */
public class ExtractionEnvirProvider 
{
	/**
	 * This is the map key. Two environments are the same when they share the zip location and the
	 * pass. Both values must be non-null because hashCode and equals dereference them.
	 */
	static class ExtractionEnvirId
	{
		private String tadsReadyZipHdfsLocation;
		private TAProperties.ExtractionSolution currentPass;

		public ExtractionEnvirId(String tadsReadyZipHdfsLocation, TAProperties.ExtractionSolution currentPass) {
			super();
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
    
            // Comparing enum names gives the same result as comparing the constants, and it
            // matches the values hashed in hashCode.
            return tadsReadyZipHdfsLocation.equals(id.tadsReadyZipHdfsLocation) && currentPass.name().equals(id.currentPass.name()); 
        }

	}
	
	/** The Constant log. */
	private static final Logger	log	= LogManager.getLogger(ExtractionEnvirProvider.class);
	
	/**
	 * This holds one environment per key. Mappers share it through attachMapper and detachMapper.
	 */
	static Map<ExtractionEnvirId, ExtractionEnvir> mapKeyToExtractionEnvir = new HashMap<>();
	
	/**
	 * Gets the extraction envir.
	 *
	 * @param tadsReadyZipHdfsLocation the tads ready zip hdfs location
	 * @param currentPass the current pass
	 * @return the extraction envir
	 */
	public static ExtractionEnvir getExtractionEnvir(String tadsReadyZipHdfsLocation, TAProperties.ExtractionSolution currentPass)
	{
		return mapKeyToExtractionEnvir.get(new ExtractionEnvirId(tadsReadyZipHdfsLocation, currentPass));
	}
	
	/**
	 * Attach mapper to the extraction env.
	 *
	 * @param tadsReadyZipHdfsLocation the tads ready zip hdfs location
	 * @param currentPass the current pass
	 * @return the extraction envir
	 */
	public static ExtractionEnvir attachMapper(String tadsReadyZipHdfsLocation, TAProperties.ExtractionSolution currentPass)
	{
		ExtractionEnvir extractionEnvir = ExtractionEnvirProvider.getExtractionEnvir( tadsReadyZipHdfsLocation,  currentPass);
		// Null means createExtractionEnvir has not run for this key, or the environment was
		// already released and removed.
		if(extractionEnvir == null)
		{
			if(log.isEnabled(Level.DEBUG))
				log.debug("mapper attaches shared ExtractionEnvir(" + tadsReadyZipHdfsLocation + "/" + currentPass + ") : failed (not found)");
			return null;
		}
		extractionEnvir.setNbAttachedMappers(extractionEnvir.getNbAttachedMappers()+1);
		if(log.isEnabled(Level.INFO))
			log.info("mapper attaches shared ExtractionEnvir(" + tadsReadyZipHdfsLocation + "/" + currentPass + ") : total=" + extractionEnvir.getNbAttachedMappers());
		
		return extractionEnvir;
	}
	
	/**
	 * Detach the mapper from extraction env.
	 *
	 * @param tadsReadyZipHdfsLocation the tads ready zip hdfs location
	 * @param currentPass the current pass
	 */
	public static void detachMapper(String tadsReadyZipHdfsLocation, TAProperties.ExtractionSolution currentPass)
	{
		ExtractionEnvir extractionEnvir = ExtractionEnvirProvider.getExtractionEnvir(tadsReadyZipHdfsLocation,  currentPass);
		if(extractionEnvir == null)
		{
			if(log.isEnabled(Level.WARN))
				log.warn("mapper detaches shared ExtractionEnvir(" + tadsReadyZipHdfsLocation + "/" + currentPass + ") failed (not found)");
			return;
		}
		int nbMappers = extractionEnvir.getNbAttachedMappers();
		// Detaching at zero changes nothing, so the count never goes negative and cleanup cannot
		// run twice.
		if(nbMappers == 0)
		{
			if(log.isEnabled(Level.WARN))
				log.warn("mapper detaches shared ExtractionEnvir(" + tadsReadyZipHdfsLocation + "/" + currentPass + ") no more mapper attached");
			return;
		}
		if(log.isEnabled(Level.INFO))
			log.info("mapper detaches shared SpssTextExtractor(" + tadsReadyZipHdfsLocation + "/" + currentPass + ") : total=" + extractionEnvir.getNbAttachedMappers());
		extractionEnvir.setNbAttachedMappers(extractionEnvir.getNbAttachedMappers()-1);
		//si le count des extractors == 0 on delete le extractor !
		nbMappers = extractionEnvir.getNbAttachedMappers();
		if(nbMappers == 0)
		{
			// For these two session names, the environment stays in the map with zero mappers so a
			// later attach reuses it without rebuilding. The session name must be non-null.
			if(!extractionEnvir.getSessionName().equals("TLASimulation") && !extractionEnvir.getSessionName().equals("TRRGetToken"))
			{
				if(log.isEnabled(Level.INFO))
					log.info("release SpssTextExtractor shared by mappers");
			    // release the SpssTextExtractor shared by mappers of this mr job
				extractionEnvir.release();
				mapKeyToExtractionEnvir.remove(new ExtractionEnvirId(tadsReadyZipHdfsLocation, currentPass));
			}
			else
			{
				if(log.isEnabled(Level.INFO))
					log.info("keep ExtractionEnvir(" + tadsReadyZipHdfsLocation + "/" + currentPass + ")  for TLASimulation/TRRGetToken Speed improvement");
			}
			// deleting external dictionaries from HDFS
			Path hdfsExtDictsPath = new Path(tadsReadyZipHdfsLocation).appendPart("externalDicts");
			FileSystemProvider fs = (FileSystemProvider) ServiceRegistrar.get().getService(FileSystemProvider.class);

			if(fs.exists(hdfsExtDictsPath))
			{
				if(log.isEnabled(Level.INFO))
					log.info("delete path: " + hdfsExtDictsPath);
				fs.delete(hdfsExtDictsPath);
			}
		}
	}
	
	/**
	 * Creates the extraction envir.
	 *
	 * @param tadsReadyZipHdfsLocation the tads ready zip hdfs location
	 * @param currentPass the current pass
	 * @param mode the mode
	 * @param lang the lang
	 * @param extractionSolution the extraction solution
	 * @param sessionName the session name
	 * @param localFinalRepositoryPath the local final repository path
	 * @throws ExtractorException the extractor exception
	 */
	public static void createExtractionEnvir(String tadsReadyZipHdfsLocation, TAProperties.ExtractionSolution currentPass,
			String mode, Language lang, TAProperties.ExtractionSolution extractionSolution, String sessionName, String localFinalRepositoryPath, 
			String inputSpssmlLocation, Path hdfsExtDictsPath, String inputTypeBaseLocation, String inputTypeUserLocation,
			String nttdataBaseDir, String nttdataWorkdir)
			throws ExtractorException
	{
		// The environment is fully built before it is stored, so a constructor failure leaves the
		// map unchanged.
		ExtractionEnvir extractionEnvir = 
				new ExtractionEnvir(tadsReadyZipHdfsLocation, currentPass, mode, lang, extractionSolution,  sessionName, localFinalRepositoryPath,
						inputSpssmlLocation, hdfsExtDictsPath, inputTypeBaseLocation, inputTypeUserLocation, nttdataBaseDir, nttdataWorkdir);
		// This replaces any environment already stored under the same key; the replaced one is not
		// released here. The new one starts with zero attached mappers.
		mapKeyToExtractionEnvir.put(new ExtractionEnvirId(tadsReadyZipHdfsLocation, currentPass), extractionEnvir);
	}
}
