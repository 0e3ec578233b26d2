/*
 * Spring Data CRUD repository for sub-dossiers, keyed by Long id.
 */
package gardenex.doscom.repository;

import gardenex.doscom.entity.SousDossier;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SousDossierRepository extends JpaRepository<SousDossier, Long> {


}
