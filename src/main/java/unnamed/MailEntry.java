package unnamed;

/**
 * One dog of an account, built by InputForm.parseEntries from the 22 fields of a login reply and
 * listed by GameScreen mode 7. Field 1, the name, arrives already decoded; field 21, the dog type,
 * is not kept.
 */
public final class MailEntry {
    public String name;
    public int dogId, sex, strength, vitality, dexterity, intellect;
    public int maxStrength, maxVitality, maxDexterity, maxIntellect;
    public int skill0, skill1, skill2, skill3, skill4;
    public int exp0, exp1, exp2, exp3, exp4;

    public MailEntry(String id, String name, String sex, String str, String val, String dex,
            String itl, String maxStr, String maxVal, String maxDex, String maxItl, String s0,
            String s1, String s2, String s3, String s4, String e0, String e1, String e2, String e3,
            String e4, String dogType) {
        this.dogId = Integer.parseInt(id);
        this.name = name;
        this.sex = Integer.parseInt(sex);
        this.strength = Integer.parseInt(str);
        this.vitality = Integer.parseInt(val);
        this.dexterity = Integer.parseInt(dex);
        this.intellect = Integer.parseInt(itl);
        this.maxStrength = Integer.parseInt(maxStr);
        this.maxVitality = Integer.parseInt(maxVal);
        this.maxDexterity = Integer.parseInt(maxDex);
        this.maxIntellect = Integer.parseInt(maxItl);
        this.skill0 = Integer.parseInt(s0);
        this.skill1 = Integer.parseInt(s1);
        this.skill2 = Integer.parseInt(s2);
        this.skill3 = Integer.parseInt(s3);
        this.skill4 = Integer.parseInt(s4);
        this.exp0 = Integer.parseInt(e0);
        this.exp1 = Integer.parseInt(e1);
        this.exp2 = Integer.parseInt(e2);
        this.exp3 = Integer.parseInt(e3);
        this.exp4 = Integer.parseInt(e4);
    }
}
