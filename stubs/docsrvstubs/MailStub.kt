// Stand-in for the mail servers: GreenMail keeps mailboxes in memory and serves SMTP for outbound
// mail and IMAPS/POP3S for the mailbox import. The import mailbox is import@localhost (login "import",
// password "import"); a mail to another address makes that address's mailbox, with the address as login and password.
package docsrvstubs

import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup

/** Starts SMTP on 127.0.0.1:3025 and, on the ports the import connects to, IMAPS on 993 and POP3S on 995. */
fun main() {
    // SMTP listens on 3025, not the standard port 25, so the outbound mail setting must name 3025.
    val greenMail = GreenMail(
        arrayOf(
            ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
            ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
            ServerSetup(995, "127.0.0.1", ServerSetup.PROTOCOL_POP3S),
        )
    ).withConfiguration(GreenMailConfiguration.aConfig().withUser("import@localhost", "import", "import"))
    greenMail.start()
    println("Mail stand-in: SMTP 127.0.0.1:3025, IMAPS 127.0.0.1:993, POP3S 127.0.0.1:995")
    Thread.currentThread().join()
}
