/*
 * Spring Data repository for dossiers. Derived queries give a case-insensitive name search and the
 * dossier with the highest code, compared as strings. Two JPQL queries keep only dossiers created
 * strictly after a given timestamp, and one of them also matches the name case-insensitively.
 */
package gardenex.doscom.repository;

import gardenex.doscom.entity.Dossier;

import java.sql.Timestamp;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface DossierRepository extends JpaRepository<Dossier, Long> {

	Page<Dossier> findByNomContainingIgnoreCase(String texte, Pageable pageable);

	Dossier findFirstByOrderByCodeDesc();

	@Query(value = "SELECT d FROM Dossier d WHERE d.dateHeureCreation > :date")
	Page<Dossier> findAfterDate(Timestamp date, Pageable pageable);
	@Query(value = "SELECT d FROM Dossier d WHERE LOWER(d.nom) LIKE LOWER(CONCAT('%', :texte, '%')) AND d.dateHeureCreation > :date")
	Page<Dossier> findByNomContainingIgnoreCaseAfterDate(String texte, Timestamp date, Pageable pageable);
}
