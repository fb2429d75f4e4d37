package zuga.com.bainu.ad.sdk.bean;

/**
 * The host app's user; its gender goes to the ad server with the user session.
 */
public class User {

    public final int gender;

    public User(int gender) {
        this.gender = gender;
    }

    public int getGender() {
        return gender;
    }
}
