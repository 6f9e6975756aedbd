/*
 * Ordered list of named form variables, each a string or a file, that becomes the body of an HTTP
 * POST. Callers add variables with addValue. toRequestEntity then builds a multipart entity from
 * every variable when any file was added, or otherwise a UTF-8 form-encoded string entity from
 * toString, which covers only the string variables.
 */
package com.t4l.online;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class URLVariables {
  
  /**
   * Each variable supplies its name and its own multipart Part.
   */
  public interface URLVariable {
    
    public String getName();
    
    public Part getPart() throws IOException;
  }
  
  public static class StringVariable implements URLVariable {

    private final String name;
    private final String value;

    public StringVariable(String name, String value) {
      this.name = name;
      this.value = value;
    }

    public String getName() {
      return name;
    }

    public String getValue() {
      return value;
    }

    public Part getPart() {
      return new StringPart(name, value);
    }
  }

  /**
   * getPart builds a FilePart from name, filename and file; the FilePart constructor declares
   * FileNotFoundException, which getPart passes on as an IOException.
   */
  public static class FileVariable implements URLVariable {

    private final String name;
    private final String filename;
    private final File file;

    public FileVariable(String name, String filename, File file) {
      this.name = name;
      this.filename = filename;
      this.file = file;
    }

    @Override
    public String getName() {
      return name;
    }

    public Part getPart() throws IOException {
      return new FilePart(name, filename, file);
    }
  }

  /**
   * Kept in insertion order, which is the order of the fields in the request body.
   */
  List<URLVariable> values = new ArrayList();

  /**
   * Set by addValue once a FileVariable is added and never cleared, since nothing removes values.
   */
  boolean hasFileVariable = false;

  public void addValue(URLVariable value) {
    values.add(value);
    if (value instanceof FileVariable) {
      hasFileVariable = true;
    }
  }

  /**
   * Returns null when no variable has the given name. Otherwise it returns a list holding that
   * name once per match, so the list's size is the match count.
   */
  public List getVariables(String name) {
    List vars = new ArrayList();
    Iterator iter = values.iterator();
    while (iter.hasNext()) {
      URLVariable variable = (URLVariable) iter.next();
      if (variable.getName().equals(name)) {
        vars.add(name);
      }
    }
    if (vars.size() == 0) {
      return null;
    }
    return vars;
  }

  /**
   * In the multipart case every variable, string or file, becomes a Part in list order.
   */
  public RequestEntity toRequestEntity() throws IOException {
    if (hasFileVariable) {

      List parts = new ArrayList();

      Iterator iter = values.iterator();
      while (iter.hasNext()) {
        URLVariable var = (URLVariable) iter.next();
        parts.add(var.getPart());
      }
      return new MultipartRequestEntity((Part[]) parts.toArray(new Part[parts.size()]),
          new HttpMethodParams());
    } else {
      return new StringRequestEntity(toString(),
          "application/x-www-form-urlencoded", "UTF-8");
    }
  }

  /**
   * Formats only StringVariables with URLEncodedUtils in UTF-8 and skips file variables; adding
   * a=1 and then b=2 gives "a=1&b=2".
   */
  @Override
  public String toString() {
    List pairs = new ArrayList();
    Iterator iter = values.iterator();

    while (iter.hasNext()) {
      URLVariable var = (URLVariable) iter.next();
      if (var instanceof StringVariable) {
        StringVariable stringVar = (StringVariable)var;
        pairs.add(new BasicNameValuePair(stringVar.getName(), stringVar.getValue()));
      }
    }
    return URLEncodedUtils.format(pairs, "UTF-8");
  }

}
