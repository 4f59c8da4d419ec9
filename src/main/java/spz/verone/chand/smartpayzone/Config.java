/*
 * Constants naming a JSON data endpoint, the key of its result array, and the field names expected
 * in each entry.
 */
package spz.verone.chand.smartpayzone;

public class Config {
    public static final String DATA_URL = "http://tutorialhost.example/Spinner/json.php";
    public static final String JSON_ARRAY = "result";
    public static final String TAG_USERNAME = "username";
    public static final String TAG_SESSION = "session";
    public static final String TAG_COURSE= "course";
    public static final String TAG_NAME= "name";
}
