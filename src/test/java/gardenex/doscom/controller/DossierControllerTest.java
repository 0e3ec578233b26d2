/*
 * Drives the folder controller end to end through MockMvc on an in-memory H2 database, checking
 * list filtering, code numbering, editing and soft deletion. Folders are created straight through
 * the repository, while sub-folders go through the /saveSousDossier form so the controller assigns
 * their codes. The helpers modele and codes read the model of a GET request that must answer 200.
 */
package gardenex.doscom.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import gardenex.doscom.entity.Dossier;
import gardenex.doscom.entity.SousDossier;
import gardenex.doscom.repository.DossierRepository;
import gardenex.doscom.repository.SousDossierRepository;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:controleur")
@AutoConfigureMockMvc
class DossierControllerTest {
	@Autowired
	private MockMvc mockMvc;
	@Autowired
	private DossierRepository dossierRepository;
	@Autowired
	private SousDossierRepository sousDossierRepository;

	@BeforeEach
	void videLaBase() {
		// Sub-folders are deleted first because their parent_id references a folder. Removing
		// folders first could break that foreign key.
		sousDossierRepository.deleteAll();
		dossierRepository.deleteAll();
	}

	@Test
	void laListeCherchePasseLaDateTrieEtPagine() throws Exception {
		dossier("2501-001", "Alpha", "2025-01-10");
		dossier("2506-001", "Beta", "2025-06-10");
		dossier("2612-001", "alphabet", "2026-12-01");

		// The search is case-insensitive: "ALP" matches both "Alpha" and "alphabet", but not
		// "Beta".
		assertThat(codes("/?recherche=ALP&tri=az")).containsExactly("2501-001", "2612-001");
		// The result drops the 10 January folder, so "01/03/2025" is read day first, as 1 March
		// 2025. Only folders created on or after that date remain.
		assertThat(codes("/?date=01/03/2025&tri=az")).containsExactly("2506-001", "2612-001");
		// Alpha is removed by the date and Beta by the search, leaving only alphabet. The next
		// line shows the letter case changes nothing.
		assertThat(codes("/?date=01/03/2025&recherche=alp")).containsExactly("2612-001");
		assertThat(codes("/?date=01/03/2025&recherche=ALP")).containsExactly("2612-001");
		// With no parameters, the newest folder comes first.
		assertThat(codes("/")).containsExactly("2612-001", "2506-001", "2501-001");
		// Pages are counted from zero. In ascending order with two per page, page 1 holds only the
		// third folder.
		assertThat(codes("/?tri=az&size=2&page=1")).containsExactly("2612-001");
		// Three folders at two per page give two page numbers.
		assertThat((int[]) modele("/?size=2").get("pages")).hasSize(2);
	}

	@Test
	void uneDateIllisibleEstRefusee() throws Exception {
		// A date that cannot be parsed answers 400 instead of being ignored.
		mockMvc.perform(get("/?date=pasunedate")).andExpect(status().isBadRequest());
	}

	@Test
	void unNouveauDossierRecoitLeCodeChronoSuivantDuMois() throws Exception {
		// New codes are the current year and month as yyMM, followed by a three-digit counter
		// within that month.
		var mois = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMM"));
		var nouveau = (Dossier) modele("/newDossier").get("dossier");
		assertThat(nouveau.getCode()).isEqualTo(mois + "-001");

		// An empty id makes the controller insert a new row. The timestamp text is bound to the
		// dateHeureCreation field.
		mockMvc.perform(post("/saveDossier").param("id", "").param("dateHeureCreation", "2026-12-12 10:00:00.0")
				.param("code", nouveau.getCode()).param("nom", "Nouveau").param("etat", "ouvert"))
			.andExpect(redirectedUrl("/"));

		var enregistre = dossierRepository.findAll().get(0);
		assertThat(enregistre.getNom()).isEqualTo("Nouveau");
		assertThat(enregistre.getDateHeureCreation()).isEqualTo(Timestamp.valueOf("2026-12-12 10:00:00"));
		// Once one folder exists this month, the next proposed code moves to 002.
		assertThat(((Dossier) modele("/newDossier").get("dossier")).getCode()).isEqualTo(mois + "-002");
	}

	@Test
	void modifierUnDossierGardeSesSousDossiers() throws Exception {
		var id = dossier("2501-001", "Alpha", "2025-01-10").getId();
		sousDossier(id, "", "A", "", "actif");
		sousDossier(id, "", "B", "", "actif");
		var edite = (Dossier) modele("/editDossier?id=" + id).get("dossier");

		// The edit form posts back the id and the original creation time. The checks below show
		// the name changes while the timestamp and both sub-folder links stay.
		mockMvc.perform(post("/saveDossier").param("id", id.toString())
				.param("dateHeureCreation", edite.getDateHeureCreation().toString())
				.param("code", "2501-001").param("nom", "Alpha modifié").param("etat", "ouvert"))
			.andExpect(redirectedUrl("/"));

		var dossier = dossierRepository.findById(id).get();
		assertThat(dossier.getNom()).isEqualTo("Alpha modifié");
		assertThat(dossier.getDateHeureCreation()).isEqualTo(Timestamp.valueOf("2025-01-10 10:00:00"));
		assertThat(sousDossierRepository.findAll()).hasSize(2).allMatch(s -> id.equals(s.getParent().getId()));
	}

	@Test
	void lesSousDossiersSontNumerotesParType() throws Exception {
		var id = dossier("2501-001", "Alpha", "2025-01-10").getId();
		assertThat(((SousDossier) modele("/newSousDossier?id=" + id).get("sousdossier")).getParent().getId()).isEqualTo(id);

		sousDossier(id, "", "A", "", "actif");
		sousDossier(id, "", "A", "", "actif");
		sousDossier(id, "", "B", "", "actif");

		assertThat(sousDossierRepository.findAll()).extracting(SousDossier::getCode)
			.containsExactlyInAnyOrder("2501-001-A-001", "2501-001-A-002", "2501-001-B-001");
	}

	@Test
	void modifierUnSousDossierGardeSonCodeEtSonDossier() throws Exception {
		var id = dossier("2501-001", "Alpha", "2025-01-10").getId();
		sousDossier(id, "", "A", "", "actif");
		var sousDossierId = sousDossierRepository.findAll().get(0).getId();
		var edite = (SousDossier) modele("/editSousDossier?id=" + sousDossierId).get("sousdossier");

		// The existing type and code are posted back unchanged; only the state moves to "clos".
		sousDossier(id, sousDossierId.toString(), edite.getType(), edite.getCode(), "clos");

		var sousDossier = sousDossierRepository.findById(sousDossierId).get();
		assertThat(sousDossier.getEtat()).isEqualTo("clos");
		assertThat(sousDossier.getCode()).isEqualTo("2501-001-A-001");
		assertThat(sousDossier.getParent().getId()).isEqualTo(id);
	}

	@Test
	void supprimerMetEtatSupprimeEtGardeDansLaListe() throws Exception {
		var id = dossier("2501-001", "Alpha", "2025-01-10").getId();
		sousDossier(id, "", "A", "", "actif");
		var sousDossierId = sousDossierRepository.findAll().get(0).getId();

		// Deletion goes through GET and only sets the state to "supprimé". The row remains and
		// still appears in the default list.
		mockMvc.perform(get("/deleteSousDossier?id=" + sousDossierId)).andExpect(redirectedUrl("/"));
		mockMvc.perform(get("/deleteDossier?id=" + id)).andExpect(redirectedUrl("/"));

		assertThat(sousDossierRepository.findById(sousDossierId).get().getEtat()).isEqualTo("supprimé");
		assertThat(dossierRepository.findById(id).get().getEtat()).isEqualTo("supprimé");
		assertThat(codes("/")).containsExactly("2501-001");
	}

	private Dossier dossier(String code, String nom, String jour) {
		var dossier = new Dossier(nom);
		dossier.setCode(code);
		// A fixed 10:00 time on the given day gives the date filter a known creation time.
		dossier.setDateHeureCreation(Timestamp.valueOf(jour + " 10:00:00"));
		return dossierRepository.save(dossier);
	}

	private void sousDossier(Long parentId, String id, String type, String code, String etat) throws Exception {
		// The "parent.id" parameter binds the nested parent reference. An empty id means create,
		// not update.
		mockMvc.perform(post("/saveSousDossier").param("id", id).param("parent.id", parentId.toString())
				.param("code", code).param("type", type).param("etat", etat))
			.andExpect(redirectedUrl("/"));
	}

	private Map<String, Object> modele(String url) throws Exception {
		return mockMvc.perform(get(url)).andExpect(status().isOk()).andReturn().getModelAndView().getModel();
	}

	@SuppressWarnings("unchecked")
	private List<String> codes(String url) throws Exception {
		// The model value is untyped, so it is cast to a list of folders before their codes are
		// taken in model order.
		return ((List<Dossier>) modele(url).get("listDossiers")).stream().map(Dossier::getCode).toList();
	}
}
