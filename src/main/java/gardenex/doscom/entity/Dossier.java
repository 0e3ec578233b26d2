/*
 * JPA entity for a dossier that owns its sub-dossiers through a parent_id join column, with every
 * persistence operation cascaded to them. Its code has the form YYMM-NNN, and the helper getters
 * split that code into its date prefix and its number.
 */
package gardenex.doscom.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

@Entity
@Table(name="dossier")
public class Dossier implements Serializable{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	/**
	 * Mapped only from this side, so persisting or merging a dossier also inserts or updates the
	 * sub-dossiers in this list.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@JoinColumn(name = "parent_id")
	private List<SousDossier> sousDossiers;

	@Column(nullable=false, name="code",length=50)
	private String code;
	
	@Column(nullable=true, name="etat",length=50)
	private String etat;
	
	@Column(nullable=true, name="nom",length=255)
	private String nom;
	
	@Column(nullable=false, name="timestamp")
	private Timestamp dateHeureCreation;
	
	public List<SousDossier> getSousDossiers() {
		return sousDossiers;
	}
	public void setSousDossiers(List<SousDossier> sousDossiers) {
		this.sousDossiers = sousDossiers;
	}	
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getCodeAbrege() {
		// Drops the first digit of the number, so 2405-001 becomes 2405-01.
		return this.code.split("-")[0] + "-" + this.code.split("-")[1].substring(1);
	}
	public String getEtat() {
		return etat;
	}
	public void setEtat(String etat) {
		this.etat = etat;
	}
	public Timestamp getDateHeureCreation() {
		return dateHeureCreation;
	}
	public void setDateHeureCreation(Timestamp dateHeureCreation) {
		this.dateHeureCreation = dateHeureCreation;
	}
	

	public Dossier(String nom) {
		this();
		this.nom = nom;
	}
	
	public String getNom() {
		return nom;
	}
	public void setNom(String nom) {
		this.nom=nom;
	}
	
	/**
	 * Stamps the creation time at construction; JPA then overwrites this field with the stored
	 * value when it loads an existing row.
	 */
	public Dossier() {
		this.dateHeureCreation = new Timestamp(System.currentTimeMillis());
	}
	
	public Long getId() {
		return this.id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}

	public int getNumeroChrono(){
		// Returns the second dash-separated part as an int, so 2405-012 gives 12.
		return Integer.parseInt(code.split("-")[1]);
	}

	public String getDateChrono(){
		// Returns the first four characters, the YYMM prefix that the controller compares with the
		// current month when numbering.
		return code.substring(0, 4);
	}

	/**
	 * Returns a new list holding the sub-dossiers whose type equals the given one, kept in their
	 * stored order.
	 */
	public List<SousDossier> getSousDossiersType(String type){
		List<SousDossier> sousDossiersFiltreParType = new ArrayList<SousDossier>();

		for (SousDossier sousDossier : this.getSousDossiers()) {
			if(sousDossier.getType().equals(type)){
				sousDossiersFiltreParType.add(sousDossier);
			}
		}

		return sousDossiersFiltreParType;
	}
}
