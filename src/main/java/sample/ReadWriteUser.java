/*
 * Builds a User with names, an email and a custom attribute, prints its XML, then parses that XML
 * back and reports success when the emails match.
 */
package sample;

import com.gartavex.webservices.User;

public class ReadWriteUser {

    public static void main(final String[] args) {
        try {

            User user = new User();
            user.setEmail("some_mail@mailer.example").setFirstName("Jane").setLastName("Sample");
            user.setAttribute("user-Attribute", "no 1");


            System.out.println("In XML: " + user.toXML());

            // serialize it to XML and read it back
            User copiedUser = User.fromXML(user.toXML());

            // Only the email is checked, not the names or the attribute.
            if (copiedUser.getEmail().equals(user.getEmail())) {
                System.out.println("Reading and Writing worked!");
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

}
