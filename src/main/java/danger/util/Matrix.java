/*
 * Declares static methods named for matrix transform and product over int arrays and short
 * vectors. The package-private constructor limits instantiation to this package.
 */
package danger.util;

public class Matrix
{
	
    public static void transform(int[] matrix, short[] vector, int vectorIndex, int bias)
    {
    }
    
    public static void product(int[] first, int[] second, int[] result) {
    }
    
    public static void asm_transform(int[] matrix, short[] vector, int vectorIndex, int bias) {
    }
    
    public static void asm_product(int[] first, int[] second, int[] result) {
    }

    Matrix() {
    }
}
