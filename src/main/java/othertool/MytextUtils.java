/*
 * Static string helpers that map null or placeholder values to text for display.
 */
package othertool;

public class MytextUtils {

    /**
     * Only null counts as empty; an empty string returns false.
     */
    public static boolean isEmpty(String str){
       return str==null?true:false;
    }

    public static boolean noEmpty(String str){
        return str!=null?true:false;
    }

    public static  String getStr(String str){
        return str==null?"":str;
    }

    public static String getStr(String str,String paddingStr){
        // Null, "" and the literal text "null" all count as missing.
        if(str==null||str.equals("")||str.equals("null"))
            return paddingStr;

        return str;
    }

    public static String getSearchID(int id){
        // An id of -1 means no id and maps to an empty string.
        if(id==-1)
            return "";
        else
            return String.valueOf(id);
    }

    public static String setTextValue(String str){
        return str==null?"无":str;
    }


}
