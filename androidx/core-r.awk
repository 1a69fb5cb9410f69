# Writes androidx.core's R class from the R.txt of its AAR, as an Android build does for a library
# that the app links: its ids get numbers of their own, in a type (0x7f0e) that the app leaves free.
BEGIN { print "package androidx.core;\n\npublic final class R {\n  public static final class id {" }
$1 == "int" && $2 == "id" { printf "    public static int %s = %d;\n", $3, 2131623936 + n++ }
END { print "  }\n}" }
