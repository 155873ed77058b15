package garbenex.servlet.examples.poll;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.aldan3.util.inet.HttpUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is a facade  - a Model for presentation of the polling features.
 * It abstracts the application operations,
 * makes them model level, configurable and switchable.
 */
public class PollModel implements ServletContextListener {
	/**
	 * Context attribute under which contextInitialized publishes this model; Voter reads it back
	 * by the same name.
	 */
	public static final String MODEL_ATTR_NAME = "PollModel";

	/**
	 * Head information - poll title
	 */
	private String pollTitle;
	
	private List<Vote> votes;
	/**
	 * Holds the same Vote instances as votes, keyed by title; with a duplicate title in the poll
	 * file only the last one is kept here.
	 */
	private HashMap<String, Vote> voteResults;
	/**
	 * Only fillable votes have an entry; validate relies on a missing set to reject entered text.
	 */
	private HashMap<String, Set<String>> choiceResults;
	
	private boolean canDisplay;
	private boolean multiSelect;
	private int pollDuration;
	
	/**
	 * Cap on distinct texts stored per fillable vote; zero or less stores none.
	 */
	private int maxChoices = 1000;
	
	/**
	 * Guards count changes and the choice sets; getVotes and getChoiceResults hand out the live
	 * collections outside it.
	 */
	private ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	
	public String getTitle() {
		return pollTitle;
	}
	
	/**
	 * Composite of vote meta information and results.
	 * @return the votes of the poll
	 */
	public List<Vote> getVotes() {
		return votes;
	}
	
	/**
	 * Returns object, holding the sets of the distinct user provided choices,
	 * keyed by vote title. Only fillable votes have a set.
	 * The number of stored choices per vote is limited, so that someone's
	 * prose will not put the system out of balance
	 * @return a Map, containing sets of distinct texts
	 */
	public final HashMap<String, Set<String>> getChoiceResults() {
		return choiceResults;
	}
	
	public boolean isShowable() {
		return canDisplay;
	}
	
	public boolean isMultiSelectable() {
		return multiSelect;
	}
	
	public int getPollDuration() {
		return pollDuration;
	}

	/**
	 * Store the results - XML i guess
	 */
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		String fileName = event.getServletContext().getInitParameter("poll_result_file"); 
		if (fileName == null || voteResults == null) {
			// No results file is set, or the poll was never read: keep the file as it is
			return;
		}
		OutputStreamWriter os = null;
		try { 
			// Overwrites the results file on each shutdown, in UTF-8 to match the declaration
			// saveXMLResult writes.
			os = new OutputStreamWriter(new FileOutputStream(fileName), "utf-8");
			saveXMLResult(os);
		} catch (UnsupportedEncodingException e) {
			// Hardly happens, could be caught at the init phase
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			// Init of output stream may be the issue of architecture error
			e.printStackTrace();
		} catch (IOException e) {
			// Shall not happen here, ignore and omit potential data loss
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException x) {
					// Ignore
				}
			}
		}
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		ServletContext servletContext = event.getServletContext();
		XPath xPath = XPathFactory.newInstance().newXPath();
		try {
			// May be relative to context path -
			// read the poll description file in the poll-model
			String url = servletContext.getInitParameter("poll_url");
			// Only a value starting with "/" is looked up in the web application; when getResource
			// finds nothing the value is tried as a full URL.
			URL pollURL = url.startsWith("/") ? servletContext.getResource(url) : null;
			if (pollURL == null) {
				// May be just a url in general (http:, file: etc) 
				pollURL = new URL(url);
			}
			
			Node root = (Node) xPath.evaluate("/*", 
									new InputSource(pollURL.openStream()),
									XPathConstants.NODE);
			Node poll = (Node) xPath.evaluate("//poll", root, XPathConstants.NODE);
			
			pollTitle = (String) xPath.evaluate("title", poll, XPathConstants.STRING);
			String duration = (String) xPath.evaluate("duration", poll, XPathConstants.STRING);
			if (duration != null && duration.length() > 0) {
				// The duration is a number with an optional unit suffix:
				// w - weeks, d - days, h - hours, m - minutes, otherwise seconds.
				// It is converted to seconds.
				pollDuration = 1;
				// The cases fall through, each multiplying by the units below it: "2d" gives
				// 24*60*60 = 86400, times 2 = 172800 seconds; "90m" gives 60*90 = 5400.
				switch (duration.charAt(duration.length()-1)) {
				case ('w') : pollDuration *= 7;
				case ('d') : pollDuration *= 24;// (nD)
				case ('h') : pollDuration *= 60;
				case ('m') : pollDuration *= 60;
					duration = duration.substring(0, duration.length() - 1);
					break;
				default : 
				}
				
			}
			// With no duration parseInt fails and pollDuration stays 0; a non-numeric value with a
			// suffix keeps only the unit factor.
			try {
				pollDuration *= Integer.parseInt(duration);
			} catch (NumberFormatException x) {
				// ignore
			}
			// Results are shown only for the exact text "yes".
			canDisplay = "yes".equals(xPath.evaluate("show-result", poll, XPathConstants.STRING));
			multiSelect = "multiselect".equals(xPath.evaluate("type", poll, XPathConstants.STRING));
			NodeList vlist = (NodeList) xPath.evaluate("vote", poll, XPathConstants.NODESET);
			int voteCount = vlist.getLength();
			votes = new ArrayList<Vote>(voteCount);
			voteResults = new HashMap<String, Vote>(voteCount);
			choiceResults = new HashMap<String, Set<String>>(voteCount);
			for (int i = 0; i < voteCount; ++i) {
				Vote next = new Vote();
				next.title = (String) xPath.evaluate("title", vlist.item(i), XPathConstants.STRING);
				String required = (String) xPath.evaluate("fill-required", vlist.item(i), XPathConstants.STRING);
				next.fillable = "yes".equals(required);
				votes.add(next);
				voteResults.put(next.title, next);
				if (next.fillable) {
					choiceResults.put(next.title, new HashSet<String>());
				}
			}
			// Read in the XML results file
			String fileName = servletContext.getInitParameter("poll_result_file");
			if (fileName != null) {
				InputStream is = null;
				File f = new File(fileName);
				// No results file means counts start at zero.
				if (f.exists()) {
					try {
						is = new FileInputStream(f);
						readXMLResult(is);
					} finally {
						if (is != null) {
							is.close();
						}
					}
				}
			}
			// Published only when everything above succeeded; after any exception caught below,
			// the attribute stays unset.
			servletContext.setAttribute(MODEL_ATTR_NAME, this);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			// Incorrectly set parameter
			e.printStackTrace();
		} catch (IOException e) {
			// Hardly recoverable error
			e.printStackTrace();
		} 
	}

	/**
	 * Records the desired vote type in the model.
	 * The vote instance is treated as Singleton, per it's title.
	 * @param voteTitle
	 */
	public void addVote(String voteTitle) {
		// Unknown or null titles are dropped without notice.
		if (validate(voteTitle, null) == false) {
			return;
		}
		// The increment is read-modify-write, so it takes the write lock.
		rwl.writeLock().lock();
		try {
			// Should always be non-null
			Vote vote = voteResults.get(voteTitle);
			vote.count += 1;
		} finally {
			rwl.writeLock().unlock();
		}
	}

	/**
	 * Adds a new distinct choice entered by the user to the model.
	 * Distinctness is calculated by equals method of the String class,
	 * after converting the choice to lower case.
	 * The call validates the votes as input parameters
	 * @param voteTitle
	 * @param result
	 */
	public void addVoteChoice(String voteTitle, String result) {
		if (validate(voteTitle, result) == false) {
			return;
		}
		// validate accepts a null text for a known title, so a vote without text ends here.
		if (result == null) {
			return;
		}
		rwl.writeLock().lock();
		try {
			// New texts are dropped once the set holds maxChoices entries.
			if (maxChoices > 0) {
				if (maxChoices > choiceResults.get(voteTitle).size()) {
					// Convert to lower case
					choiceResults.get(voteTitle).add(result.toLowerCase());
				}
			}
		} finally {
			rwl.writeLock().unlock();
		}
	}
	
	/**
	 * Calculates percentage of the input votes
	 * against they total sum, returns the percents of the
	 * entries in the input collection.
	 * The function ensures not to divide by zero
	 * @param votes
	 * @return copies of the votes with the count holding the percentage
	 */
	public final static List<Vote> calculatePercentage(List<Vote> votes) {
		// Works on copies so the model's counts stay untouched; fillable is not copied and stays
		// false.
		List<Vote> result = new ArrayList<Vote>(votes.size());
		int totalVotes = 0;
		for (Vote next : votes) {
			Vote current = new Vote();
			current.title = next.title;
			current.count = next.count;
			totalVotes += current.count;
			result.add(current);
		}
		if (totalVotes > 0) {
			for (Vote next : result) {
				// Integer division truncates: counts 1, 1, 1 give 33 each, summing to 99, not 100.
				next.count = next.count * 100 / totalVotes;
			}
		}
		return result;
	}

	/**
	 * Store the results - XML i guess
	 */
	private void saveXMLResult(Writer w) throws IOException {
		w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		w.write("<poll-result>");
		rwl.readLock().lock();
		try {
			// Votes are written in map order; readXMLResult matches them by title, so order does
			// not matter.
			for (Vote nextVote : voteResults.values()) {
				w.write("<vote>");			
				w.write("<title>");
				// Titles and texts are passed through htmlEncode before going into element text.
				w.write(HttpUtils.htmlEncode(nextVote.title));
				w.write("</title>");
				w.write("<chosen>");
				w.write(String.valueOf(nextVote.count));
				w.write("</chosen>");
				if (nextVote.fillable) {
					// A fillable vote always has a set, built in contextInitialized.
					for (String nextEntered : choiceResults.get(nextVote.title)) {
						w.write("<entered>");
						w.write(HttpUtils.htmlEncode(nextEntered));
						w.write("</entered>");
					}
				}
				w.write("</vote>");
			}
		} finally {
			rwl.readLock().unlock();
		}
		w.write("</poll-result>");
	}

	/**
	 * Restores counts and texts by matching each title to a vote of the current description;
	 * titles no longer described are skipped. Texts read back are added as stored, without the
	 * maxChoices cap.
	 */
	private void readXMLResult(InputStream is) throws IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The results file never has a DOCTYPE; refuse one to keep out external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(is, new DefaultHandler() {
				private Vote currentVote;
				private StringBuffer text = new StringBuffer();
				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					text.append(ch, start, length);
				}
				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					if ("title".equals(qName)) {
						// A title must come before its chosen and entered elements, as
						// saveXMLResult writes them.
						currentVote = voteResults.get(text.toString());
					} else if ("chosen".equals(qName)) {
						if (currentVote != null) {
							currentVote.count = Integer.parseInt(text.toString());
						}
					} else if ("entered".equals(qName)) {
						if (currentVote != null) {
							choiceResults.get(currentVote.title).add(text.toString());
						}
					}
				}
				@Override
				public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
					// Leave for inside text
				}
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes)
						throws SAXException {
					// Text is cleared at each start tag and read at the end tag, so only leaf
					// elements give whole values.
					text.setLength(0);
				}
			});
		} catch (ParserConfigurationException e) {
			// Not expected, not right - wrong options
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when the title names a vote and, if a text is given, that vote is fillable. It takes
	 * the read lock on its own, apart from the caller's later write lock.
	 */
	private boolean validate(String voteTitle, String result) {
		rwl.readLock().lock();
		try {
			if (voteResults.get(voteTitle) == null) {
				return false;
			}
			if (result == null) {
				return true;
			}
			return choiceResults.get(voteTitle) != null;
		} finally {
			rwl.readLock().unlock();
		}
	}

	public static class Vote {
		public String title;
		/**
		 * whether the user may fill in own text for this vote
		 */
		public boolean fillable;
		public int count;
		
		/**
		 * Implement the structural equality.
		 */
		@Override
		public boolean equals(Object o) {
			// Count is left out, so a vote equals its copy whatever the counts.
			if (o == this) {
				return true;
			} else if (o instanceof Vote) {
				Vote other = (Vote) o;
				return title != null 
					&& title.equals(other.title)
					&& fillable == other.fillable;
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Matches equals: count is not in the hash, and without a title identity is used on
			// both sides.
			return title != null ? title.hashCode() ^ (fillable ? 1 : 0) 
									: super.hashCode() ;
		}

		@Override
		public String toString() {
			return "Vote:"+title+" ("+fillable;
		}
		
	}
}
