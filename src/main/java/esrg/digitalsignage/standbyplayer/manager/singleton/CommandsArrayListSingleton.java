/*
 * Keeps one shared list of untyped command objects, created on the first getInstance call; every
 * caller of getArrayList gets that same mutable list, not a copy.
 */
package esrg.digitalsignage.standbyplayer.manager.singleton;

import java.util.ArrayList;

public class CommandsArrayListSingleton {
    private static CommandsArrayListSingleton mInstance= null;

    public ArrayList<Object> getArrayList() {
        return arrayList;
    }

    private ArrayList<Object> arrayList;

    private CommandsArrayListSingleton(){
        arrayList = new ArrayList<Object>();
    }

    public static CommandsArrayListSingleton getInstance(){
        if(mInstance == null)
        {
            mInstance = new CommandsArrayListSingleton();
        }
        return mInstance;
    }
}
