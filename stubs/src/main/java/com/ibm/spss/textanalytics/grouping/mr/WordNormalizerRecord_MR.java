// Stand-in for the text engine's record of the iterative (MapReduce) word normalizer.
package com.ibm.spss.textanalytics.grouping.mr;

public class WordNormalizerRecord_MR {

	public enum RecordType { SPELL_CORRECTOR, SUFFIX_STRIPPER, COMPOUND_ANALYSER_SPLIT, COMPOUND_ANALYSER_JOIN }

	public enum RecordStatus { WORD, CANDIDATE, LINK }

	private final String key;
	private final String sourceWord;
	private final long nbOcc;
	private final String pathString;
	private final String targetsString;
	private final boolean isTerm;
	private final RecordType recordType;
	private final RecordStatus recordStatus;

	/** A record of one word: keyed by the word, with no path nor targets yet. */
	public WordNormalizerRecord_MR(String word, long nbOcc, boolean isTerm, RecordStatus recordStatus) {
		this(word, word, nbOcc, "", "", isTerm, RecordType.SUFFIX_STRIPPER, recordStatus);
	}

	public WordNormalizerRecord_MR(String key, String sourceWord, long nbOcc, String pathString, String targetsString,
			boolean isTerm, RecordType recordType, RecordStatus recordStatus) {
		this.key = key;
		this.sourceWord = sourceWord;
		this.nbOcc = nbOcc;
		this.pathString = pathString;
		this.targetsString = targetsString;
		this.isTerm = isTerm;
		this.recordType = recordType;
		this.recordStatus = recordStatus;
	}

	public String getKey() {
		return key;
	}

	public String getSourceWord() {
		return sourceWord;
	}

	public long getNbOcc() {
		return nbOcc;
	}

	public String getPathString() {
		return pathString;
	}

	public String getTargetsString() {
		return targetsString;
	}

	public boolean isTerm() {
		return isTerm;
	}

	public RecordType getRecordType() {
		return recordType;
	}

	public RecordStatus getRecordStatus() {
		return recordStatus;
	}
}
