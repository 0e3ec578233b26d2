/*
 * Serves the web pages that list, create, edit and soft-delete dossiers and their sub-dossiers,
 * returning either a view name or a redirect to the list at "/". The list handler picks one of
 * four repository queries, depending on whether a search text and a French-format date were sent,
 * then pages and sorts the results by code. Form handlers build or load an entity for the view,
 * and the save handlers write it back. A new dossier gets a year-month chronological code, and a
 * new sub-dossier gets a code derived from its parent's code and its type.
 */
package gardenex.doscom.controller;

import gardenex.doscom.entity.Dossier;
import gardenex.doscom.entity.SousDossier;
import gardenex.doscom.repository.DossierRepository;
import gardenex.doscom.repository.SousDossierRepository;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;

@Controller
public class DossierController {
	@Autowired
	private DossierRepository dossierRepository;
	@Autowired
	private SousDossierRepository sousDossierRepository;
	
	/**
	 * Default rows per page, read from the ui.page-size property and used when the request omits
	 * size or sends 0.
	 */
	@Value("${ui.page-size}")
	private int pageSize;
	
	@GetMapping("/")
	public String index(Model model, 
		 String recherche, 
		@RequestParam(name = "date", defaultValue = "") String date,
		@RequestParam(name = "page", defaultValue = "0") int page, 
		@RequestParam(name = "size", defaultValue = "0") int size,
		@RequestParam(name = "tri", defaultValue = "za") String tri
	) throws ParseException {
		
		if(size == 0) {
			size = pageSize;
		}
		
		Sort.Direction direction = Sort.Direction.ASC;
		
		// Only "za", which is also the default, sorts codes in descending order; any other value
		// sorts them in ascending order.
		if(tri.equals("za")) {
			direction = Sort.Direction.DESC;
		}
		
		Timestamp d;
		Page<Dossier> pageDossiers;
				
		// Four cases: date only, text only, both, or neither. recherche is null when the parameter
		// is absent, while an empty date string means no date filter.
		if(!date.isEmpty() && recherche == null) {

			// The parsed date is midnight of that day and the query keeps strictly later
			// timestamps, so 05/03/2024 lists dossiers created after 05/03/2024 00:00.
			d = getTimestampDateFrance(date);

			pageDossiers = dossierRepository.findAfterDate(d, PageRequest.of(page, size, direction, "code"));
			
		} else if(date.isEmpty() && recherche != null) {
			pageDossiers = dossierRepository.findByNomContainingIgnoreCase(recherche, PageRequest.of(page, size, direction, "code"));
		} else if (!date.isEmpty() && recherche != null) {
			d = getTimestampDateFrance(date);

			pageDossiers = dossierRepository.findByNomContainingIgnoreCaseAfterDate(recherche, d, PageRequest.of(page, size, direction, "code"));
		} else {
			pageDossiers = dossierRepository.findAll(PageRequest.of(page, size, direction, "code"));
		}
		
		model.addAttribute("listDossiers", pageDossiers.getContent());
		model.addAttribute("recherche", recherche);
		model.addAttribute("date", date);
		// An empty array whose length is the page count, so the view can loop over the page
		// indexes.
		model.addAttribute("pages", new int[pageDossiers.getTotalPages()]);
		model.addAttribute("currentPage", page);
		model.addAttribute("tri", tri);
		
		return "dossiers";
	}


	@GetMapping("/deleteDossier")
	public String deleteDossier(Long id) {

		var dossier = dossierRepository.findById(id).get();
		
		// Soft delete: the row is kept and only its state changes.
		dossier.setEtat("supprimé");
		dossierRepository.save(dossier);
		
		return "redirect:/";
	}

	@GetMapping("/deleteSousDossier") 
	public String deleteSousDossier(Long id) {

		var sousdossier = sousDossierRepository.findById(id).get();
		
		sousdossier.setEtat("supprimé");
		sousDossierRepository.save(sousdossier);
		
		return "redirect:/";
	}
	
	@GetMapping("/newDossier")
	public String formDossier(Model model) {
		
		var nouveauDossier = new Dossier();
		nouveauDossier.setCode(calculeCodeChronoDossier());
		model.addAttribute("dossier", nouveauDossier);
		return "formDossier";
	}

	@GetMapping("/newSousDossier")
	public String formSousDossier(Model model, @RequestParam(required = true) Long id) {

		var dossierParent = dossierRepository.findById(id).get();
		
		var nouveauSousDossier = new SousDossier();
		nouveauSousDossier.setParent(dossierParent);
		model.addAttribute("sousdossier", nouveauSousDossier);
		return "formSousDossier";
	}
	
	@PostMapping("/saveDossier")
	public String saveDossier(Dossier dossier) {
		if(dossier.getId() != null) {
			// Reuses the sub-dossier list stored for this id, so saving the bound object keeps the
			// children already linked to it.
			dossier.setSousDossiers(dossierRepository.findById(dossier.getId()).get().getSousDossiers());
		}
		dossierRepository.save(dossier);
		return "redirect:/";
	}

	@PostMapping("/saveSousDossier")
	public String saveSousDossier(SousDossier sousdossier) {
		var dossierParent = dossierRepository.findById(sousdossier.getParent().getId()).get();
		
		//Ajout
		if(sousdossier.getId() == null) {
			// The code is computed before the child joins the list, so that its own number is not
			// counted. The child is then saved through the parent, so the cascade persists it
			// together with its parent_id link.
			sousdossier.setCode(calculeCodeChronoSousDossier(dossierParent, sousdossier.getType()));
			dossierParent.getSousDossiers().add(sousdossier);
			dossierRepository.save(dossierParent);
		} 
		//Edition
		else {
			sousDossierRepository.save(sousdossier);
		}
		return "redirect:/";

	}

	@GetMapping("/editDossier")
	public String editDossier(Model model, Long id) {

		var dossier = dossierRepository.findById(id).get();
		
		model.addAttribute("dossier", dossier);

		return "formDossier";
	}

	@GetMapping("/editSousDossier")
	public String editSousDossier(Model model, Long id) {

		var sousdossier = sousDossierRepository.findById(id).get();
		
		model.addAttribute("sousdossier", sousdossier);

		return "formSousDossier";
	}

	/**
	 * Builds the next code as YYMM-NNN. The number continues from the highest stored code when
	 * that code has the current year-month prefix, and otherwise restarts at 001. For example, a
	 * latest code of 2405-007 gives 2405-008 in May 2024 and 2406-001 in June 2024.
	 */
	private String calculeCodeChronoDossier() {
		var chrono = "001";
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		
		String annee = String.format("%02d", calendar.get(Calendar.YEAR)-2000);
		String mois = String.format("%02d", calendar.get(Calendar.MONTH) + 1);
		
		String dateChrono = annee + mois;
		
		var dernierDossier = dossierRepository.findFirstByOrderByCodeDesc();
		
		if(dernierDossier != null) {
			System.out.println(dernierDossier.getDateChrono());
			if(dernierDossier.getDateChrono().equals(dateChrono)) {
				chrono = String.format("%03d", dernierDossier.getNumeroChrono() + 1);
			}
		}		
		
		return dateChrono + "-" + chrono;
	}

	/**
	 * Appends the type and the next number to the parent code, using one more than the highest
	 * number among the parent's sub-dossiers of that type. For example, parent 2405-003 with
	 * type-T children numbered 1 and 4 yields 2405-003-T-005.
	 */
	private String calculeCodeChronoSousDossier(Dossier dossier, String typeSousDossier) {
		var baseChrono = dossier.getCode();
		var numeroMax = 0;
		
		for (SousDossier sousdossier : dossier.getSousDossiers()) {
			if(sousdossier.getType().equals(typeSousDossier)
					&& sousdossier.getNumeroChrono() > numeroMax) {
				
				numeroMax = sousdossier.getNumeroChrono();
			}
		}
		
		var chrono = String.format("%03d", numeroMax + 1);
		return baseChrono + "-" + typeSousDossier + "-" + chrono;
	}

	/**
	 * Parses a dd/MM/yyyy date in the JVM's default time zone; text that cannot be parsed becomes
	 * an HTTP 400 response instead of a ParseException.
	 */
	private Timestamp getTimestampDateFrance(String dateFrance) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE );
		Date d;
		
		try {
        	d = dateFormat.parse(dateFrance);
        } catch (ParseException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Date attendue au format jj/mm/aaaa", e);
        }
		
		return new Timestamp(d.getTime());
	}
}
