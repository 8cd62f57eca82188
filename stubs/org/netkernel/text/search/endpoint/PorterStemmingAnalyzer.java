// Stand-in for NetKernel's text search analyzer (the host's API, see README): standard tokens, lower case,
// Porter stemming, on Lucene.
package org.netkernel.text.search.endpoint;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.en.PorterStemFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

public class PorterStemmingAnalyzer extends Analyzer
{
	protected TokenStreamComponents createComponents(String aFieldName)
	{
		StandardTokenizer tokenizer = new StandardTokenizer();
		return new TokenStreamComponents(tokenizer, new PorterStemFilter(new LowerCaseFilter(tokenizer)));
	}
}
