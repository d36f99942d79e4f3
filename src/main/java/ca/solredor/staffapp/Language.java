/*
 * Stores and reads language files in a folder under the app's external files directory, named by
 * the app_dir string resource. Three writers save the chosen language name, the language list and
 * the translation content; each trims its text, encodes it as UTF-8 and overwrites the earlier
 * file. getDefaultLang reads the chosen name back, creating English on first use, and Translate
 * looks a word up in the saved content. Each method rebuilds the folder path itself, so their
 * order does not matter.
 */
package ca.solredor.staffapp;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

import org.json.JSONArray;

public class Language {
    private String TAG;
    private File dir;
    private Context me;
    private JSONArray l = null;
    private String filename = "";

    public Language(Context from){
        me = from;
    }

    /**
     * Reads and parses the whole content file on every call and checks every entry, ignoring case.
     * Since word is replaced in place, later entries are compared with the new value: with yes→oui
     * followed by oui→si, "Yes" returns si. A missing or malformed file is only logged and the
     * input comes back unchanged.
     */
    protected String Translate(String word){
        dir = new File(me.getExternalFilesDir(null),me.getResources().getString(R.string.app_dir));
        File lang = new File(dir,"languagecontent.rar");
        StringBuilder text = new StringBuilder();
        try{
            BufferedReader br = new BufferedReader(new FileReader(lang));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();

            l = new JSONArray(text.toString());
            for(int i=0; i<l.length(); i++){
                if(word.equalsIgnoreCase(l.getJSONObject(i).getString("word"))){
                    word = l.getJSONObject(i).getString("translation");
                }
            }
        }catch(Exception e){
            Log.e(TAG,"ERROR PARSING JSON LANGUAGE:"+e.getMessage());
        }
        return word;
    }

    /**
     * Writes the chosen language name to language.ka and returns that file's path. If the write
     * fails it returns the filename field, which is empty unless an earlier call succeeded.
     */
    protected String addDefaultLanguage(String data){
        dir = new File(me.getExternalFilesDir(null),me.getResources().getString(R.string.app_dir));
        if(!dir.exists()){
            dir.mkdirs();
        }
        File mediaFile;
        mediaFile = new File(dir,"language.ka");
        try {
            FileOutputStream fos = new FileOutputStream(mediaFile);
            byte[] bytes = data.trim().getBytes("UTF-8");
            fos.write(bytes);
            fos.flush();
            fos.close();

            filename = mediaFile.getAbsolutePath();
        } catch (Exception e) {
            System.out.println("ERROR CREATE DATA FILE:" + e.getMessage());
        }

        return filename;
    }

    /**
     * Returns the file's text with a newline after each line, so a stored English comes back with
     * a trailing newline; only the first-run fallback returns the bare word. Read errors go to the
     * caller.
     */
    protected String getDefaultLang() throws Exception{
        dir = new File(me.getExternalFilesDir(null),me.getResources().getString(R.string.app_dir));
        File mediaFile = new File(dir+"/language.ka");
        if(mediaFile.exists()){
            StringBuilder text = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(mediaFile));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
            return text.toString();
        }else{
            addDefaultLanguage("English");
            return "English";
        }
    }

    /**
     * Returns null when the write fails, since the local filename hides the field used by
     * addDefaultLanguage.
     */
    protected String SaveLangList(String data){
        String filename = null;
        dir = new File(me.getExternalFilesDir(null),me.getResources().getString(R.string.app_dir));
        if(!dir.exists()){
            dir.mkdirs();
        }
        File mediaFile;
        mediaFile = new File(dir,"languages.rar");
        try {
            FileOutputStream fos = new FileOutputStream(mediaFile);
            byte[] bytes = data.trim().getBytes("UTF-8");
            fos.write(bytes);
            fos.flush();
            fos.close();

            filename = mediaFile.getAbsolutePath();
        } catch (Exception e) {
            System.out.println("ERROR CREATE DATA FILE:" + e.getMessage());
        }


        return filename;
    }

    /**
     * Writes the JSON array that Translate parses; each element needs string fields word and
     * translation. Returns null when the write fails.
     */
    protected String saveLanguageContent(String data){
        String filename = null;
        dir = new File(me.getExternalFilesDir(null),me.getResources().getString(R.string.app_dir));
        if(!dir.exists()){
            dir.mkdirs();
        }
        File mediaFile;
        mediaFile = new File(dir,"languagecontent.rar");
        try {
            FileOutputStream fos = new FileOutputStream(mediaFile);
            byte[] bytes = data.trim().getBytes("UTF-8");
            fos.write(bytes);
            fos.flush();
            fos.close();

            filename = mediaFile.getAbsolutePath();
        } catch (Exception e) {
            System.out.println("ERROR CREATE DATA FILE:" + e.getMessage());
        }


        return filename;
    }
}
