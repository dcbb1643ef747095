package nxm.sys.intr;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

/** Help: its full-text search over the help index. */
public class Help {

  /**
   * Searches a Lucene help index (one document per help page: "path" and "title" stored,
   * the page text indexed as "contents").
   */
  public static class Searcher {
    private final IndexSearcher searcher;
    private final QueryParser parser = new QueryParser("contents", new StandardAnalyzer());

    /** Opens the index in the directory indexDir. */
    public Searcher(String indexDir) throws IOException {
      searcher = new IndexSearcher(DirectoryReader.open(org.apache.lucene.store.FSDirectory.open(Paths.get(indexDir))));
    }

    /**
     * Runs a query (Lucene query syntax) over the page text.
     * @param maxHits the most hits to return, 0 for all
     * @return the hits, best first; each carries its "score" as a stored field
     */
    public List<Document> query(String query, int maxHits) throws IOException, ParseException {
      TopDocs top;
      synchronized (parser) {
        top = searcher.search(parser.parse(query), (maxHits > 0)? maxHits : Math.max(1, searcher.getIndexReader().maxDoc()));
      }
      StoredFields fields = searcher.storedFields();
      List<Document> hits = new ArrayList<>();
      for (ScoreDoc sd : top.scoreDocs) {
        Document doc = fields.document(sd.doc);
        doc.add(new StoredField("score", Float.toString(sd.score)));
        hits.add(doc);
      }
      return hits;
    }
  }
}
