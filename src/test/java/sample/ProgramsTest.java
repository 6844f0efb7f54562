/*
 * Runs the sample programs and XMLUtil.main and checks what they print. Before each test
 * System.out is swapped for an in-memory stream, and it is restored after, so the assertions read
 * whatever each main printed.
 */
package sample;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.gartavex.webservices.XMLUtil;

public class ProgramsTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream original;

    @Before
    public void captureOutput() {
        // Keeping the original stream lets restoreOutput put it back even when a test fails, so
        // later tests print normally.
        original = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(original);
    }

    @Test
    public void readWriteUserPrintsItsXmlAndWorks() {
        ReadWriteUser.main(new String[0]);
        assertTrue(out.toString(), out.toString().contains("<email>some_mail@mailer.example</email>"));
        assertTrue(out.toString(), out.toString().contains("Reading and Writing worked!"));
    }

    @Test
    public void idUsageWorks() {
        IdUsage.main(new String[0]);
        assertTrue(out.toString(), out.toString().contains("Reading and Writing worked!"));
    }

    @Test
    public void xmlUtilMainPrintsItsQuery() {
        XMLUtil.main(new String[0]);
        // Only the text ">members<" is checked, meaning some element's whole text is members.
        assertTrue(out.toString(), out.toString().contains(">members<"));
    }
}
