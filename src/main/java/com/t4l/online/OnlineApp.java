/*
 * Client for an XML-over-HTTPS service where each request is a POST to /xml.php, with a q
 * parameter that names the action, on a host built from the subdomain and domain given at
 * construction. Requests go through getResponseFromPOST, which calls submitPost and doHTTPpost to
 * send URLVariables through an HTTPrequestPoster. It then scans the response for an XML error
 * report: an unauthorized-action error triggers login() and one retry, and a storage error throws
 * OnlineDiskQuotaException. parseBuffer turns a response into a DOM Document, and login() combines
 * both steps to build a session. The static testMode and debugMode flags are shared by every
 * instance and change the URLs that makeActionURL builds.
 */
package com.t4l.online;

import com.t4l.Application;
import com.t4l.dshields.StringUtils;
import com.t4l.error.ErrorManager;
import com.t4l.io.HTTPrequestPoster;
import com.t4l.util.EncodingUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class OnlineApp {
  protected static final String    protocol = "https";
  protected static final String protocol_delim = "://";
  protected static final String dot = ".";

  // user actions available; available ACTION_KEYs:
  protected static final String ACTION_KEY_LOGIN = "login";
  protected static final String ACTION_KEY_WHOAMI = "whoami";
  protected static final String ACTION_KEY_UPDATE_PROFILE = "updateprofile";
  protected static final String ACTION_KEY_LOGOUT = "logout";
  protected static final String ACTION_KEY_SAVE_SESSION = "savesession";
  protected static final String ACTION_KEY_CREATE_FILE = "create";
  protected static final String ACTION_KEY_OPEN = "open";
  protected static final String ACTION_KEY_UPLOAD_FILE = "savefile";
  protected static final String ACTION_KEY_UPLOAD_FILE_IMMEDIATELY = "savefileimmediately";
  protected static final String ACTION_KEY_DOWNLOAD_FILE = "loadfile";
  protected static final String ACTION_KEY_CLOSE = "close";
  protected static final String ACTION_KEY_DELETE_FILE = "deletefile";
  protected static final String ACTION_KEY_CREATE_CATEGORY = "createcategory";
  protected static final String ACTION_KEY_CATEGORIZE_PROJECT = "categorizeproject";
  protected static final String ACTION_KEY_RENAME_CATEGORY = "renamecategory";
  protected static final String ACTION_KEY_DELETE_CATEGORY = "deletecategory";
  protected static final String ACTION_KEY_LIST_ALL_PROJECTS = "listprojects";
  protected static final String ACTION_KEY_LIST_RECENT_PROJECTS = "listrecentprojects";
  protected static final String ACTION_KEY_GET_PREVIEW = "getpreview";
  protected static final String ACTION_KEY_RENAME_PROJECT = "rename";
  protected static final String ACTION_KEY_UPDATE_PROJECT_INFO = "updateprojectinfo";
  protected static final String ACTION_KEY_GET_PROJECT_COMMENTS = "getprojectcomments";
  protected static final String ACTION_KEY_DOWNLOAD_PROJECT = "downloadproject";
  protected static final String ACTION_KEY_DELETE_PROJECT = "deleteproject";
  protected static final String ACTION_KEY_LIST_ACTIVITIES = "listactivities";
  protected static final String ACTION_KEY_GET_GRADE_LEVELS = "getgradelevels";
  protected static final String ACTION_KEY_GET_LANGUAGES = "getlanguages";
  protected static final String ACTION_KEY_GET_SUBJECTS = "getsubjects";
  protected static final String ACTION_KEY_GET_ACCT_STORAGE = "getaccountstorage";
  

  // REQUIRED_LOGIN_VALUES
  protected static final String REQUIRED_USERNAME_LOGIN_KEY = "username";
  /**
   * Parameter names for the login POST; login() sends the username and password entries, and the
   * orgId entry only when one is set.
   */
  protected static final String REQUIRED_PASSWORD_LOGIN_KEY = "password";
  protected static final String REQUIRED_ORG_ID_LOGIN_KEY = "orgId";
  protected static final String REQUIRED_DOMAIN_ID_LOGIN_KEY = "domain";
  protected static final String REQUIRED_LICENSE_LOGIN_KEY = "license";

  /**
   * Zero-padding formats: nf2 turns 7 into "07" and nf3 turns 7 into "007"; values wider than the
   * pattern keep all their digits.
   */
  protected static final NumberFormat nf2 = new DecimalFormat("00");
  protected static final NumberFormat nf3 = new DecimalFormat("000");
  protected static final String xml_prolog = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
  /**
   * Static, so these flags apply to every instance at once; makeActionURL reads both on each call.
   */
  protected static boolean testMode = false;
  protected static boolean debugMode = false;
  /**
   * Appended verbatim after "&" when debugMode is set, so it is taken as a raw query fragment and
   * is not encoded.
   */
  protected static String debugTag = "";

  protected final String subdomain;
  protected final String domain;
  protected final String host;
  protected final String server_domain;
  protected final String root_xml_element;
  protected final Application app;
  protected final HTTPrequestPoster requestor;
  protected final String user;
  protected final String password;
  protected final String organizationID;

  /**
   * Checks its arguments, derives host and server_domain, and creates the HTTPrequestPoster that
   * every request goes through; organizationID is the only argument that may be null.
   */
  public OnlineApp( final Application app,
                    final String subdomain,
                    final String domain,
                    final String root_xml_element,
                    final String user,
                    final String password,
                    final String organizationID ) {
    if ( null == app
        || null == subdomain
        || null == domain
        || null == root_xml_element ) {
      throw new RuntimeException(
          "Null app, subdomain, domain, or xml in OnlineApp: "
              + app + ' ' + subdomain + ' ' + domain + ' ' + root_xml_element );
    }
    if ( null == user || null == password ) {
      throw new RuntimeException(
          "Null user or password in OnlineApp:" + user + ' ' + password );
    }
    this.app = app;
    this.subdomain = subdomain;
    this.domain = domain;
    this.root_xml_element = root_xml_element;
    this.user = user;
    this.password = password;
    this.organizationID = organizationID;
    this.host = this.subdomain + OnlineApp.dot + this.domain;
    this.server_domain = OnlineApp.protocol + OnlineApp.protocol_delim + this.host;

    final String appName = Application.getApplicationName();
    if ( null == appName ) {
      throw new RuntimeException(
          "In the OnlineApp class constructor...\n   getApplicationName() returned null" );
    }
    final String appVersion = Float.toString( Application.getApplicationVersion() );
    if ( null == appVersion ) {
      throw new RuntimeException(
          "In the OnlineApp class constructor...\n   getApplicationVersion() returned null" );
    }
    // The poster gets the application name, the version as text and the host, and is kept in a
    // final field for the life of this object.
    requestor = new HTTPrequestPoster( appName, appVersion, this.host );
  }

  private String makeActionURL( final String action ) {
    String url = new String( this.server_domain + "/xml.php?" + "q=" + action.trim() );
    // If the action begins with "public" then we ignore the test flag
    if ( OnlineApp.testMode && 0 == action.indexOf( "public" ) ) {
      url += "&ignoreTestMode=1";
    }

    if ( debugMode ) {
      url += "&" + debugTag;
    }
    return url;
  }

  /**
   * Turns the null that doHTTPpost returns for a blank action key into a RuntimeException, so
   * callers only ever get a byte array or an exception.
   */
  private byte[] submitPost( String actionKey,
                             URLVariables postData )
      throws IOException {
    final byte[] httpPostResponse = this.doHTTPpost( actionKey, postData );
    if ( null == httpPostResponse ) {
      throw new RuntimeException(
          "In OnlineApp.doPostParseResult(), got a NULL response String "
              + "returned from the doHTTPpost() method" );
    }
    return httpPostResponse;
  }

  /**
   *
   * Posts the data and looks at the first line of the response. If the first line is &lt;?xml and
   * the response contains an error report, an IOException is thrown; otherwise the response is returned.
   */
  protected byte[] getResponseFromPOST( String actionKey,
                                        URLVariables postData )
      throws IOException {
    return getResponseFromPOST( actionKey, postData, true );
  }

  /**
   * A response is searched for "<Errors>" only when its first line, read from at most 40 bytes,
   * starts with "<?xml"; non-XML responses are returned as they are. With canRetryForLoginTimeout
   * true, an "Unauthorized action." error causes one fresh login and a single repeat of the post
   * with retries turned off, so the recursion is at most one level deep.
   */
  protected byte[] getResponseFromPOST( String actionKey,
                                        URLVariables postData,
                                        boolean canRetryForLoginTimeout )
      throws IOException {
    String error = null;
    boolean timeoutError = false;
    boolean diskQuotaError = false;
    final byte[] httpPostResponse = this.submitPost( actionKey, postData );
    try {
      String firstLine = getFirstLine( httpPostResponse, 40 );
      if ( firstLine.startsWith( "<?xml" ) ) {
        // Decoded as UTF-8 only to search for the error markers; the bytes returned to the caller
        // are untouched.
        String contents = new String( httpPostResponse, "UTF-8" );
        if ( contents.contains( "<Errors>" ) ) {
          error = "Error in HTTP response";
          if ( contents.contains( "Error: Unauthorized action." ) ) {
            timeoutError = true;
          } else if ( contents.contains( "Error: Account storage exceeded." ) ) {
            diskQuotaError = true;
          }
          System.err.println( contents ); // get the text for later reporting
        }
      }
    } catch ( Exception ioe ) {
      // A response that cannot be examined here is returned unchanged.
    }

    if ( error != null ) {
      // Special cases
      if ( timeoutError && canRetryForLoginTimeout ) {
        // If a timeout occurred, then automatically log in again and then retry the post
        this.login();
        return getResponseFromPOST( actionKey, postData, false );
      } else if ( diskQuotaError ) {
        // If disk quota was exceeded, throw exception so we can show a special message
        throw new OnlineDiskQuotaException();
      }

      // In other cases, just throw a generic IOException with the error that occurred
      throw new IOException( error );
    }
    return httpPostResponse;
  }
  
  /**
   * Decodes at most byteLimit bytes as UTF-8 and returns the text before the first line break. A
   * limit past the end of the array is cut to the array length, and a limit of 0 or below reads
   * nothing, so readLine returns null.
   */
  protected static String getFirstLine( byte[] bytes, int byteLimit ) throws IOException {
    ByteArrayInputStream is = new ByteArrayInputStream( bytes, 0, byteLimit );
    BufferedReader reader = new BufferedReader( new InputStreamReader( is, "UTF-8" ) );
    return reader.readLine();
  }
  
  /**
   * Prints the first line for several limits. With no cap, 10, 20 or 50 the result is "hello"
   * because the newline sits at byte 5, while limits 1 to 4 give the first 1 to 4 letters.
   */
  public static void main( String args[] ) throws IOException {
    byte[] bytes = "hello\ngoodbye\nhow are you?  I'm fine\nBoo".getBytes("UTF-8");
    System.out.println( getFirstLine( bytes, Integer.MAX_VALUE ) );
    System.out.println( getFirstLine( bytes, 10 ) );
    System.out.println( getFirstLine( bytes, 1 ) );
    System.out.println( getFirstLine( bytes, 20 ) );
    System.out.println( getFirstLine( bytes, 50 ) );
    // This limit of 0, and the -1 at the end, read no bytes, so "null" is printed for both.
    System.out.println( getFirstLine( bytes, 0 ) );
    System.out.println( getFirstLine( bytes, 2 ) );
    System.out.println( getFirstLine( bytes, 3 ) );
    System.out.println( getFirstLine( bytes, 4 ) );
    System.out.println( "done" );
    System.out.println( getFirstLine( bytes, -1 ) );
  }

  /**
   * Returns null for a null or whitespace-only action key. Otherwise it posts vars to the action
   * URL through requestor, collects the whole response in memory and returns it as bytes.
   */
  protected byte[] doHTTPpost( final String actionKey, 
                               final URLVariables vars )
      throws IOException {
    if ( null == actionKey || 1 > actionKey.trim().length() ) {
      return null;
    }
    if ( null == actionKey ) {
      return null;
    }
    // check for valid parameters for this action key
    if ( ACTION_KEY_UPLOAD_FILE == actionKey
        && null == vars.getVariables( "file" ) ) {
      throw new RuntimeException(
          "In OnlineApp.doHTTPPost()...\n"
              + "   with actionKey == ACTION_KEY_UPLOAD_FILE, no binaryFileData has "
              + "been set" );
    }
    ByteArrayOutputStream responseOS = null;
    byte[] response = null;
    try {
      final URL actionURL = new URL( this.makeActionURL( actionKey ) );
      responseOS = new ByteArrayOutputStream();
      // postData writes the response body into responseOS; any IOException it throws propagates
      // once the finally block has run.
      this.requestor.postData( vars, actionURL, responseOS );
      response = responseOS.toByteArray();
    } finally {
      // Closing a ByteArrayOutputStream releases nothing; a failure here is only logged, so it
      // cannot replace the method's result or its exception.
      try {
        responseOS.close();
      } catch ( Exception e ) {
        ErrorManager.println( e );
      }
    }
    return response;
  }

  /**
   * True when every required key is present in params; an empty required array always passes.
   */
  private boolean verifyPostDataKeys( final LinkedHashMap params,
                                      final String[] requiredKeys ) {
    for ( int i = 0; i < requiredKeys.length; i++ ) {
      if ( !params.containsKey( requiredKeys[i] ) ) {
        return false;
      }
    }
    return true;
  }

  /**
   * Joins params in the map's insertion order as key=value pairs separated by "&". Values pass
   * through EncodingUtils.encodeURIComponent and keys are left as they are. Returns null for null
   * params, for a missing required key, or for an empty map.
   */
  protected String parseParamsForPostData( final LinkedHashMap params,
                                           final String[] arRequiredKeys ) {
    if ( null == params ) {
      return null;
    }
    final StringBuffer postFields = new StringBuffer();
    final Set set = params.entrySet();
    final Iterator i = set.iterator();
    if ( !this.verifyPostDataKeys( params, arRequiredKeys ) ) {
      // Element 1 of the current thread's stack trace goes to StringUtils.getClassMethodLine,
      // whose result is printed ahead of the error text.
      StackTraceElement trElem = Thread.currentThread().getStackTrace()[1];
      System.out.print( StringUtils.getClassMethodLine( this, trElem ) );
      System.err.println( "verifyPostDataKeys() returned false" );
      return null;
    }
    int ctr = 0;
    while ( i.hasNext() ) {
      final Map.Entry entry = ( Map.Entry ) i.next();
      // ctr is 0 only for the first entry, so "&" goes between pairs and never in front: two
      // entries give key1=v1&key2=v2.
      if ( 0 < ctr++ ) {
        postFields.append( '&' );
      }
      postFields.append( entry.getKey().toString() + "=" );
      postFields.append( EncodingUtils.encodeURIComponent(
          entry.getValue().toString() ) );
    }
    if ( 1 > postFields.length() ) {
      return null;
    }
    return postFields.toString();
  }

  /**
   * Returns indent spaces, for example 3 gives three spaces; zero or a negative count gives an
   * empty string.
   */
  protected String getIndentSpaces( int indent ) {
    final StringBuffer buffer = new StringBuffer();
    for ( int i = 0; i < indent; i++ ) {
      buffer.append( " " );
    }
    return buffer.toString();
  }

  /**
   * Requires the first line, read from at most 20 bytes, to start with "<?xml", and throws
   * IOException otherwise; it then parses the whole buffer into a DOM Document. Parser
   * configuration errors and XML structure errors are printed and return null, and a read error
   * during parsing is printed and also leaves the result null.
   */
  protected Document parseBuffer( final byte[] buffer ) throws IOException {
    final String firstLine = getFirstLine( buffer, 20 );
    if ( !firstLine.startsWith( "<?xml" ) ) {
      throw new IOException( "Invalid XML returned: " + firstLine );
    }
    Document doc = null;
    DocumentBuilder docBuilder = null;
    DocumentBuilderFactory docBuilderFactory =
        DocumentBuilderFactory.newInstance();
    docBuilderFactory.setIgnoringElementContentWhitespace( true );
    try {
      // external entities and DTDs are not resolved
      docBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      docBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      docBuilderFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      docBuilder = docBuilderFactory.newDocumentBuilder();
    } catch ( ParserConfigurationException e ) {
      System.err.println( "Wrong parser configuration: " + e.getMessage() );
      return null;
    }
    try {
      // The raw bytes go to the parser, which decodes them by the encoding the prolog declares.
      final InputStream is = new ByteArrayInputStream( buffer );
      doc = docBuilder.parse( is );
    } catch ( SAXException e ) {
      System.err.println( "Wrong XML structure: " + e.getMessage() );
      return null;
    } catch ( IOException e ) {
      System.err.println( "Could not read source stream data: " + e.getMessage() );
    }
    return doc;
  }

  /**
   * Posts the stored credentials as the login action and hands the parsed response Document to a
   * new OnlineAppSessionFactory, which builds the returned session. getResponseFromPOST calls this
   * method after an unauthorized-action error, so its own post passes false and cannot trigger a
   * further retry.
   */
  public OnlineAppSession login() throws IOException {
    if ( null == this.user || null == this.password ) {
      throw new RuntimeException(
          "Null parameters to OnlineApp.login() method" );
    }
    URLVariables params = new URLVariables();
    params.addValue(new URLVariables.StringVariable(REQUIRED_USERNAME_LOGIN_KEY, this.user));
    params.addValue(new URLVariables.StringVariable(REQUIRED_PASSWORD_LOGIN_KEY, this.password));
    // commons-lang isEmpty is true for both null and "", so orgId is sent only when organizationID
    // holds text.
    if (!org.apache.commons.lang.StringUtils.isEmpty(this.organizationID)) {
      params.addValue(new URLVariables.StringVariable(REQUIRED_ORG_ID_LOGIN_KEY, this.organizationID));
    }
    params.addValue(new URLVariables.StringVariable("disableKeepalive", "1"));

    // Note: no time out check, as this is the result of login process
    byte[] response = getResponseFromPOST( ACTION_KEY_LOGIN, params, false );
    return ( new OnlineAppSessionFactory().createSession( parseBuffer( response ) ) );
  }
  
}
