/*
 * Starts the Spring Boot application, then takes the dossier repository bean from the context and
 * prints each stored dossier's name to standard output.
 */
package gardenex.doscom;

import gardenex.doscom.repository.DossierRepository;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;

@SpringBootApplication
public class DoscomApplication {
	public static void main(String[] args) {
		ApplicationContext ctx = SpringApplication.run(DoscomApplication.class, args);
		var dossierRepository = ctx.getBean(DossierRepository.class);
		// Runs once at startup, after the context is ready.
		dossierRepository.findAll().forEach(d->System.out.println(d.getNom()));
	}
}
