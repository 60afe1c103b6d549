package app.utils;

/**
 * One favourite stop as kept in the favourites preferences: the key is the stop code that is
 * searched, the value the name the user gave it.
 */
public class FavouriteStop {
    public String key;
    public String value;

    public FavouriteStop(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
