/*
 * Splits text on a single delimiter character: getTokens collects the pieces in a Vector, and
 * getStrings copies them into an array in the same order.
 */
package ta.smestorageg.forms;

import java.util.Vector;

public class StringUtils
{

        public static final char SEPARATOR = '\n';

        public static String [] getStrings(String all, char delim)
        {
                Vector<String> tokens = getTokens(all, delim);

                String [] res = new String[tokens.size()];
                for(int i=0;i<res.length;i++)
                {
                        res[i] = tokens.elementAt(i);
                }//for i
                return res;
        }//getStrings

        public static Vector<String> getTokens(String text, char delim)
        {
                Vector<String> lines = new Vector<String>();
                String all = text;
                if (all != null)
                {
                        String curLine;
                        int index;
                        // Empty pieces between delimiters are kept, but a trailing empty piece is
                        // dropped, and null text gives an empty result. For example, "a,,b," with
                        // ',' yields "a", "", "b", and the final empty remainder fails the length
                        // check below.
                        while ((index = all.indexOf(delim)) != -1)
                        {
                                curLine = all.substring(0, index);
                                all = all.substring(index+1);
                                lines.addElement(curLine);
                        }//while
                        if (all.length() > 0)
                                lines.addElement(all);
                }//if (all != null)
                return lines;
        }//getTokens

}//StringUtils
