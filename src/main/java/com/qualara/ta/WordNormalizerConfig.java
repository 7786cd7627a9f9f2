package com.qualara.ta;

import com.qualara.ta.common.TAProperties;

/**
 * Word normalisation settings: three feature switches that start as true, and a word length
 * threshold for fuzzy matching whose default comes from a TAProperties constant. The fields are
 * package-private, so code in the same package can read and change them without the accessors.
 */
public class WordNormalizerConfig
{

    boolean useSpellCorrector = true;
    boolean useComponentLinker = true;
    boolean useCompoundAnalyser = true;
    /**
     * Neither the initializer nor the setter checks the range, so any int, including zero or a
     * negative one, is stored as given.
     */
    int minWordLengthForFuzzy = TAProperties.MAX_WORD_LENGTH_FOR_FUZZY;

    public boolean isUseSpellCorrector()
    {
        return useSpellCorrector;
    }

    public void setUseSpellCorrector(boolean useSpellCorrector)
    {
        this.useSpellCorrector = useSpellCorrector;
    }

    public boolean isUseComponentLinker()
    {
        return useComponentLinker;
    }

    public void setUseComponentLinker(boolean useComponentLinker)
    {
        this.useComponentLinker = useComponentLinker;
    }

    public boolean isUseCompoundAnalyser()
    {
        return useCompoundAnalyser;
    }

    public void setUseCompoundAnalyser(boolean useCompoundAnalyser)
    {
        this.useCompoundAnalyser = useCompoundAnalyser;
    }

    public int getMinWordLengthForFuzzy()
    {
        return minWordLengthForFuzzy;
    }

    public void setMinWordLengthForFuzzy(int minWordLengthForFuzzy)
    {
        this.minWordLengthForFuzzy = minWordLengthForFuzzy;
    }

    @Override
    public String toString()
    {
        return "WordNormalizerConfig [useSpellCorrector=" + useSpellCorrector + ", useComponentLinker=" + useComponentLinker
            + ", useCompoundAnalyser=" + useCompoundAnalyser + ", minWordLengthForFuzzy=" + minWordLengthForFuzzy + "]";
    }

}
