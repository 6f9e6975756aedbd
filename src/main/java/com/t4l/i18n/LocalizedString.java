package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/** Allows for current locale awareness of a message
    that can either be explicitly constructed, or
    constructed from a set of resource strings.

    Clients call getLocalizedText() immediately before
    a message is to be shown, so that the message
    honors the current language.

    Each localizable string under SWING should have its
    own LocalizedString that is inspected just before
    showing  the message (such as a label, button, menu,
    status line message, etc.)
**/

abstract public class LocalizedString
implements Localizable, Comparable<LocalizedString> {

    /** Call this when the string needs to be
        rendered to the user.
    **/
    abstract public String getLocalizedText();


    /**
     * Rendering always goes through the current locale, so the result can change between calls; it
     * is final so subclasses cannot diverge from getLocalizedText().
     */
    public final String toString(){
        return this.getLocalizedText();
    }

    /**
     * Ordering is by the rendered text, so it follows the current language and can change when the
     * locale changes.
     */
    public final int compareTo(LocalizedString o){
        if (o == this)
            return 0;
        // Two distinct instances with equal text compare as 0, which need not agree with equals().
        return this.getLocalizedText().compareTo(o.getLocalizedText());
    }

    //-------------
    // Subclasses
    //-------------

    /** Basic localized string builds a simple message string
        from a fixed key and optional arguments (such
        as Welcome and the username.)
    **/
    static public class Basic extends LocalizedString {
        protected Strings strings;
        protected String key;
        protected String[] args;
        
        public Basic(String key){
            this(Strings.DEFAULT, key, null);
        }
        public Basic(Strings strings, String key){
            this(strings, key, null);
        }
        public Basic(String key, String args[]){
            this(Strings.DEFAULT, key, args);
        }
        /**
         * A null strings table is allowed and makes getLocalizedText() return the key unchanged;
         * only a null key is rejected.
         */
        public Basic(Strings strings, String key, String args[]){
            if (key == null){
                throw new IllegalArgumentException("Cannot have null key in LocalizedString");
            }
            this.strings = strings;
            this.key = key;
            this.args = args;
        }
        // convenience constructor for a single argument
        public Basic(String key, String arg){
            // Wraps the single argument in a one-element array, so a null arg becomes an array
            // holding null, not a null array.
            this(key, new String[]{arg});
        }

        /** Returns the string looked up in the strings,
            or the key itself if no lookup is possible.
        **/
        public String getLocalizedText(){
            // A missing table or a lookup that yields null both fall back to the key, so the
            // result is never null.
            if (strings == null || strings.get(key, args) == null){
                return key;
            }
            else {
                // The lookup runs a second time here rather than reusing the first result.
                return strings.get(key, args);
            }
        }

        public Strings getStrings() {
			return strings;
		}
        
        public String getKey(){
            return key;
        }

        /**
         * Equality and hashing use only the key; the strings table and the arguments are ignored,
         * so "Welcome" with different user names counts as equal.
         */
        public boolean equals(Object o){
            if (o == this){
                return true;
            }
            if (! (o instanceof Basic)){
                return false;
            }
            return this.key.equals(((Basic)o).key);
        }

        public int hashCode(){
            return key.hashCode();
        }

        /**
         * Changing the locale of the shared strings object affects every other holder of that same
         * object.
         */
        public void updateLocale(java.util.Locale l){
            if (strings != null){
                this.strings.setLocale(l);
            }
        }
    }
    

    /** A trivials LocalizedString is for text
        that shouldn't be localized at all!
    **/
    static public class Trivial extends LocalizedString
    {
        String innerString;
        
        public Trivial(String s){
            if (s == null){
                throw new IllegalArgumentException("Trivial LocalizedString cannot have null inner string");
            }
            innerString = s;
        }
        public String getLocalizedText(){
            return innerString;
        }
        /**
         * Any LocalizedString whose current rendered text matches counts as equal, so the relation
         * is not symmetric with Basic.equals.
         */
        public boolean equals(Object o){
            if (o == this)
                return true;
            if (! (o instanceof LocalizedString))
                return false;
            return innerString.equals(o.toString());
        }
        public int hashCode(){
            return innerString.hashCode();
        }
        public void updateLocale(java.util.Locale l){
            // do nothing
        }
    }

    /** A Complex LocalizedString is a concatenation of
        other LocalizedString's.  Each component's 
        piece is fetched in-order when it comes time
        to get the String out.
    **/
    static public class Complex extends LocalizedString {
        List<LocalizedString> components = new ArrayList<LocalizedString>();

        /**
         * Copies the other list's entries at this moment; later appends to rhs are not seen here.
         */
        public Complex append(Complex rhs){
            components.addAll(rhs.components);
            return this;
        }
        public Complex append(LocalizedString rhs){
            components.add(rhs);
            return this;
        }
        /**
         * A null string is skipped instead of failing in the Trivial constructor.
         */
        public Complex append(String rhs){
            if (rhs == null)
                return this;
            return append(new Trivial(rhs));
        }
        public Complex append(Strings strings, String key){
            return this.append(new Basic(strings, key));
        }

        /**
         * Null components, which append(LocalizedString) admits, are skipped; an empty list
         * renders as "".
         */
        public String getLocalizedText(){
            String localizedText = "";
            Iterator<LocalizedString> iter = components.iterator();
            while (iter.hasNext()){
                LocalizedString component = iter.next();
                if (component != null){
                    localizedText += component.getLocalizedText();
                }
            }
            return localizedText;
        }
        
        public void updateLocale(java.util.Locale l){
            Iterator iter = components.iterator();
            while (iter.hasNext()){
                Object component = iter.next();
                if (component instanceof Localizable)
                    ((Localizable)component).updateLocale(l);
            }
        }
    }

    
     /** An Abbreviated LocalizedString wraps another LocalizeString
        to shorten whatever text results.
    **/
    static public class Abbreviated extends LocalizedString {
        LocalizedString delegate;
        int maxLength;
        
        public Abbreviated(LocalizedString delegate, int maxLength) {
            this.delegate = delegate;
            this.maxLength = maxLength;
        }

        /**
         * StringUtils.abbreviate returns null for null text and throws IllegalArgumentException
         * when maxLength is below 4, for example maxLength 3.
         */
        public String getLocalizedText(){
            String text = delegate.getLocalizedText();
            return StringUtils.abbreviate(text, maxLength);
        }

		public void updateLocale(java.util.Locale l){
            this.delegate.updateLocale(l);
        }
        
    }
}
