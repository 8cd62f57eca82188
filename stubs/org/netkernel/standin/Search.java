// Part of the NetKernel host stand-in (see README): active:textIndex, textIndexDelete and textSearch on
// Lucene, in the directory and with the analyzer class that the config argument's document names.
package org.netkernel.standin;

import java.nio.file.Paths;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.FSDirectory;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.impl.HDSBuilder;

final class Search
{
	static Object serve(Context aContext, String aName) throws Exception
	{
		IHDSNode config = (IHDSNode)aContext.source("arg:config", IHDSNode.class);
		IndexWriter index = index(aContext.mKernel.mIndexes, (String)config.getFirstValue("/config/directory"), (String)config.getFirstValue("/config/analyzerClass"));
		if (aName.equals("textSearch"))
		{
			String query = (String)aContext.source("arg:operand", String.class);
			HDSBuilder hits = new HDSBuilder();
			hits.pushNode("hits");
			try (DirectoryReader reader = DirectoryReader.open(index))
			{
				IndexSearcher searcher = new IndexSearcher(reader);
				for (ScoreDoc hit : searcher.search(new QueryParser("name", index.getAnalyzer()).parse(query), 1000).scoreDocs)
				{
					hits.pushNode("hit");
					hits.addNode("score", Float.toString(hit.score));
					for (IndexableField field : searcher.doc(hit.doc).getFields())
					{
						hits.pushNode("field");
						hits.addNode("name", field.name());
						hits.addNode("value", field.stringValue());
						hits.popNode();
					}
					hits.popNode();
				}
			}
			return hits.getRoot();
		}
		IHDSNode operand = (IHDSNode)aContext.source("arg:operand", IHDSNode.class);
		if (aName.equals("textIndexDelete"))
		{
			index.deleteDocuments(new Term((String)operand.getFirstValue("/field/name"), (String)operand.getFirstValue("/field/value")));
		}
		for (IHDSNode item : operand.getNodes("/item"))
		{
			Document document = new Document();
			for (IHDSNode field : item.getNodes("field"))
			{
				Object value = field.getFirstValue("value");
				if (value != null)
				{
					String name = (String)field.getFirstValue("name");
					Field.Store store = "YES".equals(field.getFirstValue("@store")) ? Field.Store.YES : Field.Store.NO;
					document.add("NOT_ANALYZED".equals(field.getFirstValue("@index")) ? new StringField(name, value.toString(), store) : new TextField(name, value.toString(), store));
				}
			}
			index.addDocument(document);
		}
		index.commit();
		return null;
	}

	private static IndexWriter index(Map<String, IndexWriter> aIndexes, String aDirectory, String aAnalyzerClass) throws Exception
	{
		synchronized (aIndexes)
		{
			IndexWriter index = aIndexes.get(aDirectory);
			if (index == null)
			{
				Analyzer analyzer = (Analyzer)Class.forName(aAnalyzerClass).getDeclaredConstructor().newInstance();
				index = new IndexWriter(FSDirectory.open(Paths.get(aDirectory)), new IndexWriterConfig(analyzer));
				aIndexes.put(aDirectory, index);
			}
			return index;
		}
	}
}
