/*
 * Checks that starting the application prints the names of stored folders. The test's Spring
 * context saves a Dossier into a named in-memory H2 database. The test then calls
 * DoscomApplication.main against that same URL and searches the captured standard output for the
 * name.
 */
package gardenex.doscom;

import static org.assertj.core.api.Assertions.assertThat;

import gardenex.doscom.entity.Dossier;
import gardenex.doscom.repository.DossierRepository;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@SpringBootTest(properties = "spring.datasource.url=" + DoscomApplicationTest.BASE)
@ExtendWith(OutputCaptureExtension.class)
class DoscomApplicationTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database "demarrage" alive after its last connection
	 * closes. This lets the second context started by main find the row saved by the test's
	 * context.
	 */
	static final String BASE = "jdbc:h2:mem:demarrage;DB_CLOSE_DELAY=-1";

	@Autowired
	private DossierRepository dossierRepository;

	@Test
	void leDemarrageAfficheLeNomDesDossiersStockes(CapturedOutput sortie) {
		var dossier = new Dossier("Dossier stocké");
		dossier.setCode("2612-001");
		dossierRepository.save(dossier);

		// The web application type is disabled so main runs without a server. The datasource URL
		// is passed again so this new context opens the same database.
		DoscomApplication.main(new String[] {"--spring.main.web-application-type=none", "--spring.datasource.url=" + BASE});

		assertThat(sortie.getOut()).contains("Dossier stocké");
	}
}
