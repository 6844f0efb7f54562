/*
 * Writes a User with an id and email to XML, reads it back, and prints a success message when the
 * emails match; any Throwable is printed as a stack trace.
 */
package sample;

import com.gartavex.webservices.User;

public class IdUsage {

    public static void main(final String[] args) {
        try {
            User user = new User();
            user.setId("4711");
            user.setEmail("some_mail@mailer.example");
            // serialize it to XML and read it back
            User copiedUser = User.fromXML(user.toXML());

            // Only the email is compared, so a lost id would still report success.
            if (copiedUser.getEmail().equals(user.getEmail())) {
                System.out.println("Reading and Writing worked!");
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
